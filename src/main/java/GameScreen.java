/*
 * Runs the game's canvas. A thread repaints every 80 ms for as long as loop refers to it. Key
 * presses set bits in pressedKeys, and each screen's paint method consumes those bits. setState
 * switches screens, loads their images the first time and resets the per-screen timer and cursor.
 * Progress and settings live in GameUtil's static arrays: the constructor reads them from record 1
 * of a record store, and savePlayer writes them back as 8 bytes. Subclasses supply paint and the
 * race screens; the race music is a looping MIDI player that every switch to a state other than 4
 * or 9 closes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The frame loop, keys, state machine, save and music, and every screen but the race's own.
public abstract class GameScreen extends Canvas implements Runnable {
	private static final String STORE = "racegame";
	/**
	 * Sleep between frames in ms, so a frame lasts this long plus the time paint takes.
	 */
	private static final int FRAME_TIME = 80;
	// Shop prices in thousands, one per carTable row.
	private static final int[] carPrices = {10,15,20,30,40};
	private static final String[] menuItems = {"开始游戏","游戏设置","资费说明","帮助","退出"};
	private static final byte[] menuStates = {5,6,15,7};
	private static final String[] pauseItems = {"继续","返回菜单"};
	private static final String[] levels = {"简单","普通","困难"};

	/**
	 * Screen numbers used here: 3 menu, 4 race, 5 map, 6 options, 7 help, 8 shop, 9 pause, 11
	 * intro, 12 title, 13 stage dialog, 15 fee notice.
	 */
	public byte state;
	public Font font;
	/**
	 * One bit per key, numbered as in keyPressed: 10–13 up, down, left, right, 14 fire or 5, 17
	 * and 18 the left and right soft keys. A bit stays set until it is consumed or cleared.
	 */
	public int pressedKeys;
	public int selectedSlot;
	public int score1;
	public int score2;
	public boolean crashed;
	public boolean loaded;
	public boolean active;
	/**
	 * Reset to 0 by every setState; the intro counts it up and the shop counts its refusal message
	 * down.
	 */
	public int frameTimer;
	public int pageEnd;
	public String[] levelText;
	public int levelIndex;
	public boolean textShown;
	public boolean[] slotRaced = new boolean[4];
	public Image[] bossImages = new Image[3];
	public Image feeImage;
	public Image selectBack;
	public Image shopImage;
	public AnimSprite mapSprite;
	public AnimSprite cursorSprite;
	// Stages 0–2 and the shop on the 128x160 map.
	public int[][] buttonPos = {{24,44},{64,28},{104,48},{96,104}};

	private GameMIDlet midlet;
	/**
	 * run keeps going only while this refers to its own thread, so clearing it ends the loop.
	 * volatile makes that change visible to the loop thread.
	 */
	private volatile Thread loop;
	/**
	 * null whenever no player is open, which startMusic and stopMusic both test.
	 */
	Player music;
	// The line chosen on the menu, options, shop and pause screens.
	private int cursor;

	public GameScreen(GameMIDlet midlet)
	{
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		try {
			// With false, a missing store throws instead of being created, so a first start reads
			// nothing and writes nothing.
			RecordStore store = RecordStore.openRecordStore(STORE,false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			// Same layout savePlayer writes: 6 bytes of progress, then 2 of flags.
			System.arraycopy(data,0,GameUtil.progress,0,6);
			System.arraycopy(data,6,GameUtil.flags,0,2);
		} catch (Exception e)
		{
			// No save yet: GameUtil's defaults stand.
		}
		// Every start begins on the intro screen.
		setState((byte) 11);
	}

	/**
	 * Writes to record 1. The first save adds the record, which gets ID 1 in a new store, and
	 * later saves overwrite it. Any failure is ignored and leaves memory as it is.
	 */
	public static void savePlayer()
	{
		byte[] data = new byte[8];
		System.arraycopy(GameUtil.progress,0,data,0,6);
		System.arraycopy(GameUtil.flags,0,data,6,2);
		try {
			RecordStore store = RecordStore.openRecordStore(STORE,true);
			if (store.getNumRecords() == 0)
				store.addRecord(data,0,8);
			else
				store.setRecord(1,data,0,8);
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	public void startLoop()
	{
		// At most one loop thread: a call while one runs does nothing.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * Does not wait for the thread: it ends only after finishing its current frame and sleep.
	 */
	public void stopLoop()
	{
		loop = null;
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		while (loop == self)
		{
			// Counts frames across all screens; the test watches it to tell whether the loop is
			// running.
			GameUtil.frameCounter++;
			repaint();
			// Blocks until paint has run, so each frame is fully painted before the sleep.
			serviceRepaints();
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * The soft keys and 5 are matched by raw code first, and other keys by game action; a key with
	 * none of these actions is ignored. For example, DOWN sets bit 11, which drawList consumes.
	 */
	protected void keyPressed(int keyCode)
	{
		int bit;
		switch (keyCode)
		{
		case -6: bit = 17; break;
		case -7: bit = 18; break;
		// The host gives the 5 key no game action.
		case KEY_NUM5: bit = 14; break;
		default:
			switch (getGameAction(keyCode))
			{
			case UP: bit = 10; break;
			case DOWN: bit = 11; break;
			case LEFT: bit = 12; break;
			case RIGHT: bit = 13; break;
			case FIRE: bit = 14; break;
			default: return;
			}
		}
		// The stage dialog has no way out of its own, so the right soft key leads back to the map.
		if (state == 13 && bit == 18)
		{
			// Returning before the bit is set keeps the map from also seeing a right soft press,
			// which there would lead to the menu.
			setState((byte) 5);
			return;
		}
		pressedKeys |= 1 << bit;
	}

	/**
	 * Reads and clears one bit, so a single press is acted on by at most one check.
	 */
	public boolean consumeKeyPress(byte key)
	{
		boolean set = (pressedKeys & (1 << key)) != 0;
		pressedKeys &= ~(1 << key);
		return set;
	}

	public void clearKeys()
	{
		pressedKeys = 0;
	}

	/**
	 * Resets frameTimer and cursor even when the state does not change. pressedKeys is left as it
	 * is, so a bit still set can act on the new screen.
	 */
	public void setState(byte newState)
	{
		// Leaving the race for any screen but the pause stops its music.
		if (newState != 4 && newState != 9)
			stopMusic();
		switch (newState)
		{
		case 3: if (feeImage == null) feeImage = GameUtil.loadImage("/fee.png"); break;
		// The four map images load together, guarded by selectBack alone; releaseSelectImages
		// nulls them so the next visit to the map reloads them.
		case 5: if (selectBack == null)
				{
					selectBack = GameUtil.loadImage("/select.png");
					shopImage = GameUtil.loadImage("/shop.png");
					mapSprite = new AnimSprite("/stages.png",3,16,16);
					cursorSprite = new AnimSprite("/cursor.png",1,10,10);
				}
				break;
		}
		state = newState;
		frameTimer = 0;
		cursor = 0;
	}

	/**
	 * For slot 1 this loads /boss10.png to /boss12.png; a file that fails to load leaves null in
	 * its place.
	 */
	public void loadBoss(int slot)
	{
		for (int i = 0; i < 3; i++)
			bossImages[i] = GameUtil.loadImage(new StringBuffer().append("/boss").append(slot).append(i).append(".png").toString());
	}

	public void releaseSelectImages()
	{
		selectBack = shopImage = null;
		mapSprite = cursorSprite = null;
	}

	/**
	 * Does nothing while a player exists, so calling it on every race frame starts the tune once;
	 * a loop count of -1 repeats it without end.
	 */
	public void startMusic()
	{
		if (music != null)
			return;
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"),"audio/midi");
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e)
		{
			// A device without sound leaves the race silent.
		}
	}

	/**
	 * stop can throw, so close and clearing music run after its catch either way.
	 */
	public void stopMusic()
	{
		if (music == null)
			return;
		try {
			music.stop();
		} catch (Exception e)
		{
		}
		music.close();
		music = null;
	}

	// Clears the screen and draws its title.
	private void drawTitle(Graphics g, String title)
	{
		g.setColor(0);
		g.fillRect(0,0,128,160);
		GameUtil.drawText(g,title,64,6,0xffffff,0x0000ff,Graphics.TOP | Graphics.HCENTER);
	}

	// A list under a title: up and down move the cursor, and the result tells whether 5, fire or
	// the left soft key chose the line under it.
	private boolean drawList(Graphics g, String title, String[] items)
	{
		if (consumeKeyPress((byte) 10))
			cursor = (cursor + items.length - 1) % items.length;
		if (consumeKeyPress((byte) 11))
			cursor = (cursor + 1) % items.length;
		drawTitle(g,title);
		for (int i = 0; i < items.length; i++)
			GameUtil.drawText(g,items[i],64,30 + i * 18,i == cursor ? 0xffff00 : 0xffffff,0,Graphics.TOP | Graphics.HCENTER);
		return consumeKeyPress((byte) 14) || consumeKeyPress((byte) 17);
	}

	// A page of text; any key returns to the menu.
	private void drawPage(Graphics g, String title, String text)
	{
		drawTitle(g,title);
		// Nine characters per line at 14 px apart: a 36-character text gives four lines starting
		// at y 26, 40, 54 and 68.
		String[] lines = GameUtil.wrapText(text,9);
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i],10,26 + i * 14,Graphics.TOP | Graphics.LEFT);
		if (pressedKeys != 0)
			setState((byte) 3);
	}

	public void paintIntro(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0,0,128,160);
		GameUtil.drawText(g,"RaceGame",64,72,0xffffff,0xff0000,Graphics.TOP | Graphics.HCENTER);
		// ++frameTimer > 25 leaves after 26 frames, about 2 s at 80 ms, unless a key comes first.
		if (pressedKeys != 0 || ++frameTimer > 25)
			setState((byte) 12);
	}

	public void paintStartMenu(Graphics g)
	{
		drawTitle(g,"RaceGame");
		GameUtil.drawText(g,"按任意键",64,110,0xffffff,0xff0000,Graphics.TOP | Graphics.HCENTER);
		if (pressedKeys != 0)
			setState((byte) 3);
	}

	public void paintMenu(Graphics g)
	{
		if (drawList(g,"RaceGame",menuItems))
		{
			if (cursor < menuStates.length)
				setState(menuStates[cursor]);
			else
				midlet.exitApp();
		}
	}

	public void paintOptions(Graphics g)
	{
		// Rebuilt every frame so the labels show the flags' current values.
		String[] items = {
			new StringBuffer().append("音乐：").append(GameUtil.flags[0] == 0 ? "开" : "关").toString(),
			new StringBuffer().append("难度：").append(levels[GameUtil.flags[1]]).toString(),
		};
		boolean change = drawList(g,"游戏设置",items);
		// Fire, left or right changes the chosen line: music toggles between 0 and 1, and
		// difficulty steps 0 → 1 → 2 → 0, with left stepping forward too.
		if (change || consumeKeyPress((byte) 12) || consumeKeyPress((byte) 13))
		{
			if (cursor == 0)
				GameUtil.flags[0] = (byte) (1 - GameUtil.flags[0]);
			else
				GameUtil.flags[1] = (byte) ((GameUtil.flags[1] + 1) % 3);
		}
		// Only this exit saves; leaving by any other way keeps the changes in memory only.
		if (consumeKeyPress((byte) 18))
		{
			savePlayer();
			setState((byte) 3);
		}
	}

	public void paintAbout(Graphics g)
	{
		drawPage(g,"帮助","在白色刹车带处按5键刹车，停在离墙近处并滑过对手就能获胜。刹车太晚会撞墙毁车。赢钱可在商店买车，右软键暂停。");
	}

	public void paintSmsNotice(Graphics g)
	{
		drawPage(g,"资费说明","本游戏不发送任何短信，也不收取任何费用，全部内容免费。");
	}

	/**
	 * Four spots, stages 0–2 and the shop as slot 3. (slot + 3) % 4 steps back, so 0 → 3.
	 * selectedSlot is kept across setState.
	 */
	public void paintSelect(Graphics g)
	{
		if (consumeKeyPress((byte) 12) || consumeKeyPress((byte) 10))
			selectedSlot = (selectedSlot + 3) % 4;
		if (consumeKeyPress((byte) 13) || consumeKeyPress((byte) 11))
			selectedSlot = (selectedSlot + 1) % 4;
		g.drawImage(selectBack,0,0,Graphics.TOP | Graphics.LEFT);
		g.drawImage(shopImage,buttonPos[3][0] - 28,buttonPos[3][1] - 14,Graphics.TOP | Graphics.LEFT);
		// Each stage's frame is drawn 10 px below the point where the cursor is centred.
		for (int i = 0; i < mapSprite.frameCount; i++)
			mapSprite.drawFrame(i,g,buttonPos[i][0],buttonPos[i][1] + 10);
		cursorSprite.draw(g,buttonPos[selectedSlot][0],buttonPos[selectedSlot][1]);
		// Money is kept in thousands, so progress[1] of 14 shows 14000.
		GameUtil.drawText(g,new StringBuffer().append("金钱：").append(GameUtil.progress[1] * 1000).toString(),2,144,0xffffff,0,Graphics.TOP | Graphics.LEFT);
		if (consumeKeyPress((byte) 18))
			setState((byte) 3);
		else if (consumeKeyPress((byte) 14))
		{
			// Racing needs a car, so a stage without one opens the shop.
			if (selectedSlot == 3 || GameUtil.progress[0] < 0)
				setState((byte) 8);
			else
			{
				// Prepares the dialog that state 13 pages through: the stage's first text wrapped
				// at nine characters, levelIndex 0, pageEnd 2 and textShown false.
				loadBoss(selectedSlot);
				levelIndex = 0;
				pageEnd = 2;
				textShown = false;
				levelText = GameUtil.wrapText(GameUtil.getText(selectedSlot,0),9);
				setState((byte) 13);
			}
		}
	}

	public void paintShop(Graphics g)
	{
		// Rebuilt every frame; the car already owned gets a suffix on its line.
		String[] items = new String[carPrices.length];
		for (int i = 0; i < items.length; i++)
			items[i] = new StringBuffer().append("赛车").append(i + 1).append("  ").append(carPrices[i] * 1000).append(GameUtil.progress[0] == i ? " 已有" : "").toString();
		if (drawList(g,"商店",items))
		{
			// Price and money are both in thousands, and equal is enough. With 14, car 1 at 15 is
			// refused, while car 0 at 10 leaves 4 and replaces the owned car.
			if (carPrices[cursor] > GameUtil.progress[1])
				frameTimer = 20;
			else
			{
				GameUtil.progress[0] = (byte) cursor;
				GameUtil.progress[1] -= carPrices[cursor];
				savePlayer();
			}
		}
		GameUtil.drawText(g,new StringBuffer().append("金钱：").append(GameUtil.progress[1] * 1000).toString(),64,126,0xffffff,0,Graphics.TOP | Graphics.HCENTER);
		// The refusal stays up for 20 frames.
		if (frameTimer > 0)
		{
			frameTimer--;
			GameUtil.drawText(g,"金钱不足",64,142,0xffffff,0xff0000,Graphics.TOP | Graphics.HCENTER);
		}
		if (consumeKeyPress((byte) 18))
			setState((byte) 5);
	}

	public void paintPause(Graphics g)
	{
		// Resuming to state 4 keeps the music, since setState spares 4 and 9; going to the menu
		// stops it.
		if (drawList(g,"暂停",pauseItems))
			setState(cursor == 0 ? (byte) 4 : (byte) 3);
	}
}
