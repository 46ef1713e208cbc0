/*
 * startHost launches the MIDlet once, waits for its loop to paint, records the first state and
 * then stops the loop, so from then on only the test paints, into an off-screen 128x160 image.
 * Before each test, savedGame writes a known save and builds a fresh RaceGame. Helpers press keys
 * one frame at a time, walk from the map into a race and run it to its result. assertSaved proves
 * what the store holds by reloading it through a new RaceGame. GameUtil's arrays are static and
 * shared by every test, which is why savedGame replaces them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// GameMIDlet runs in headless MicroEmulator as the host starts it; each test drives a RaceGame of
// that MIDlet with keys and frames painted off screen, so the test sets the pace.
public class RaceGameTest {
	/**
	 * Raw codes for 5 and the soft keys, the ones keyPressed checks before game actions.
	 */
	private static final int FIVE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static GameMIDlet midlet;
	private static RaceGame host;
	private static byte firstState;
	private static Graphics graphics;
	private RaceGame game;

	@BeforeClass
	public static void startHost() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// Waits up to 5 s, 100 × 50 ms, for three frames, so the host screen exists and its loop
		// is running.
		for (int i = 0; i < 100 && GameUtil.frameCounter < 3; i++)
			Thread.sleep(50);
		host = (RaceGame) midlet.display.getCurrent();
		// Read before any test paints, so this is the state the constructor set.
		firstState = host.state;
		host.stopLoop();
		// Gives the loop thread time to finish its last 80 ms sleep and exit.
		Thread.sleep(200);
		graphics = Image.createImage(128,160).getGraphics();
	}

	@Before
	public void savedGame()
	{
		// A saved game with car 0, 14 thousand and the music off.
		GameUtil.progress = new byte[] {0,14,0,0,0,0};
		// flags[0] of 1 keeps the music off, so races open no player.
		GameUtil.flags = new byte[] {1,0};
		GameScreen.savePlayer();
		// The constructor reads the save just written.
		game = new RaceGame(midlet);
	}

	private static void frames(RaceGame canvas, int n)
	{
		for (int i = 0; i < n; i++)
		{
			GameUtil.frameCounter++;
			// Paints directly, as run would, but at the test's pace.
			canvas.paint(graphics);
		}
	}

	// Each key, then a frame.
	private void press(int... keys)
	{
		for (int key : keys)
		{
			game.keyPressed(key);
			// One frame per key, so each press is consumed by the screen it was meant for before
			// the next arrives.
			frames(game,1);
		}
	}

	// From the screen `from`, the keys lead to the screen `to`.
	private void assertLeads(int from, int to, int... keys)
	{
		game.setState((byte) from);
		press(keys);
		assertEquals(to,game.state);
	}

	private int key(int action)
	{
		// Uses the canvas's own mapping, so getGameAction turns the code back into the action.
		return game.getKeyCode(action);
	}

	// Opens the stage from the map, pages its dialog, loads and runs the light countdown.
	private void startRace(int slot)
	{
		game.setState((byte) 5);
		game.selectedSlot = slot;
		// The first 5 opens the dialog, and further presses page it until it leaves state 13.
		press(FIVE);
		for (int i = 0; i < 9 && game.state == 13; i++)
			press(FIVE);
		for (int i = 0; i < 9 && game.state == 1; i++)
			frames(game,1);
		// Frames for the countdown after loading.
		frames(game,27);
	}

	// Runs to the result: the player brakes once y1 is at brakeY (0 never brakes); the rival
	// brakes at once, or on its own strip without the random offset.
	private void race(int brakeY, boolean rivalAtOnce)
	{
		game.startY2 = rivalAtOnce ? 2000 : game.startY2 - game.offsetY;
		for (int i = 0; i < 400 && game.phase != 2; i++)
		{
			// brakeY 2000 presses from the first frame, since y1 starts below it; brakeY 0 never
			// presses.
			if (game.state1 == 0 && game.y1 <= brakeY)
				game.keyPressed(FIVE);
			frames(game,1);
		}
		frames(game,1);
	}

	// A race at the stage with the given money, a key on each result page, back to the map.
	private void play(int slot, int money, boolean win)
	{
		GameUtil.progress[1] = (byte) money;
		startRace(slot);
		// A win brakes exactly at startY1 while the rival brakes at once; a loss brakes at once
		// while the rival brakes on its strip.
		race(win ? game.startY1 : 2000,win);
		// A key on each result page while the race state lasts.
		for (int i = 0; i < 9 && game.state == 4; i++)
			press(FIVE);
	}

	private static void assertSaved(byte[] progress)
	{
		// Cleared first, so only the new RaceGame's read from the store can refill it.
		GameUtil.progress = new byte[6];
		new RaceGame(midlet);
		assertArrayEquals(progress,GameUtil.progress);
	}

	@Test
	public void startShowsIntroTitleThenMenu()
	{
		// 30 frames pass the intro's 26-frame limit and reach state 12.
		assertEquals(11,firstState);
		frames(host,30);
		assertEquals(12,host.state);
		host.keyPressed(FIVE);
		frames(host,1);
		assertEquals(3,host.state);
	}

	@Test
	public void menuOpensEachScreen()
	{
		int down = key(Canvas.DOWN);
		assertLeads(3,5,FIVE);
		assertLeads(3,6,down,key(Canvas.FIRE));
		assertLeads(3,15,down,down,LEFT_SOFT);
		assertLeads(3,7,key(Canvas.UP),key(Canvas.UP),FIVE);
	}

	@Test
	public void optionsSetMusicAndDifficultyAndSaveThem()
	{
		game.setState((byte) 6);
		// 5 turns the music flag from 1 to 0, down moves to difficulty, right steps it to 1, and
		// the right soft key saves and returns to the menu.
		press(FIVE,key(Canvas.DOWN),key(Canvas.RIGHT),RIGHT_SOFT);
		assertEquals(3,game.state);
		GameUtil.flags = new byte[2];
		new RaceGame(midlet);
		assertArrayEquals(new byte[] {0,1},GameUtil.flags);
		// Difficulty 1 puts the rival's brake point 20 to 70 px late.
		startRace(0);
		assertTrue(game.offsetY >= -70 && game.offsetY <= -20);
	}

	@Test
	public void helpAndFeeNoticeReturnOnAKey()
	{
		assertLeads(7,3,key(Canvas.UP));
		assertLeads(15,3,FIVE);
	}

	@Test
	public void mapOpensShopOrStageDialog()
	{
		// Left wraps slot 0 to 3, the shop. selectedSlot survives the state change, so right from
		// 3 wraps to stage 0 and opens its dialog.
		assertLeads(5,8,key(Canvas.LEFT),FIVE);
		assertLeads(5,13,key(Canvas.RIGHT),FIVE);
		assertNotNull(game.bossImages[2]);
		assertEquals(GameUtil.getText(0,0).substring(0,9),game.levelText[0]);
		// Without a car, 5 on stage 0 opens the shop.
		GameUtil.progress[0] = -1;
		assertLeads(5,8,FIVE);
		assertLeads(5,3,RIGHT_SOFT);
	}

	@Test
	public void shopSellsOnlyWhatTheMoneyPays()
	{
		GameUtil.progress[0] = -1;
		game.setState((byte) 8);
		// Down to car 1 at 15: 14 is not enough, so nothing changes.
		press(key(Canvas.DOWN),FIVE);
		assertEquals(-1,GameUtil.progress[0]);
		assertEquals(14,GameUtil.progress[1]);
		// Up to car 0: bought for 10, leaving 4, and saved; the right soft key returns to the map.
		press(key(Canvas.UP),FIVE,RIGHT_SOFT);
		assertEquals(5,game.state);
		assertSaved(new byte[] {0,4,0,0,0,0});
	}

	@Test
	public void stageDialogPagesAndLockedStageLeadsBack()
	{
		game.setState((byte) 5);
		game.selectedSlot = 1;
		// Stage 1 is not open yet, so its dialog shows row 3's text and further presses keep it in
		// state 13.
		press(FIVE,FIVE,FIVE);
		assertEquals(13,game.state);
		assertEquals(GameUtil.getText(3,0),game.levelText[0]);
		press(RIGHT_SOFT);
		assertEquals(5,game.state);
		game.selectedSlot = 0;
		press(FIVE,FIVE);
		// On stage 0, the second press pages to text 1 and the third leaves for loading, state 1.
		assertEquals(GameUtil.getText(0,1).substring(0,9),game.levelText[0]);
		press(FIVE);
		assertEquals(1,game.state);
	}

	@Test
	public void loadingTakesAGroupAFrameThenRaces()
	{
		game.setState((byte) 5);
		game.selectedSlot = 2;
		game.unlocked[1] = true;
		press(FIVE,FIVE,FIVE);
		assertEquals(1,game.state);
		// Leaving the map released its images.
		assertNull(game.selectBack);
		// Loading lasts seven frames: still state 1 after six, racing after the seventh.
		frames(game,6);
		assertEquals(1,game.state);
		assertNotNull(game.icons[1]);
		frames(game,1);
		assertEquals(4,game.state);
		assertNotNull(game.bossImages[0]);
		assertNotNull(game.roads[1]);
	}

	@Test
	public void raceWonAtTheStripPaysAndFinishesTheStage()
	{
		startRace(0);
		// Stopping distance of carTable row 0 is 280 px, above the wall at 35.
		assertEquals(315,game.startY1);
		assertEquals(1,game.phase);
		race(game.startY1,true);
		assertEquals(2,GameUtil.raceResult);
		// A win holding 14 pays 2 and sets stage 0's boss step to 3.
		assertEquals(16,GameUtil.progress[1]);
		assertEquals(3,GameUtil.progress[2]);
		press(FIVE);
		assertEquals(5,game.state);
		assertNotNull(game.selectBack);
		// The page after the win completes the stage: step 4, with stage 1 at step 1.
		assertSaved(new byte[] {0,16,4,1,0,0});
	}

	@Test
	public void raceResultComesFromWhoSlidesFurther()
	{
		startRace(0);
		race(2000,false);
		assertEquals(0,GameUtil.raceResult);
		startRace(0);
		race(2000,true);
		assertEquals(1,GameUtil.raceResult);
		startRace(0);
		race(game.startY1,true);
		assertEquals(2,GameUtil.raceResult);
	}

	@Test
	public void moneyLostAndWonPerStageStaysWithin0And99()
	{
		game.unlocked[0] = game.unlocked[1] = true;
		play(0,14,false);
		// A loss costs 1 at these stages. A stage 2 loss from 1 ends at 0 and a stage 1 win from
		// 98 ends at 99.
		assertEquals(13,GameUtil.progress[1]);
		play(1,14,false);
		assertEquals(12,GameUtil.progress[1]);
		play(2,1,false);
		assertEquals(0,GameUtil.progress[1]);
		play(1,98,true);
		assertEquals(99,GameUtil.progress[1]);
	}

	@Test
	public void bossStepFollowsMoneyBandsAndUnlockThresholds()
	{
		// The step a win reaches depends on the money set before the race. At stage 0, 2 gives
		// step 1, 4 gives step 2 and 6 finishes it and opens stage 1. Stage 1 needs 8 to finish
		// and stage 2 needs 16.
		play(0,2,true);
		assertEquals(1,GameUtil.progress[2]);
		play(0,4,true);
		assertEquals(2,GameUtil.progress[2]);
		assertFalse(game.unlocked[0]);
		play(0,6,true);
		assertEquals(4,GameUtil.progress[2]);
		assertEquals(1,GameUtil.progress[3]);
		assertTrue(game.unlocked[0]);
		play(1,6,true);
		assertEquals(2,GameUtil.progress[3]);
		play(1,8,true);
		assertEquals(4,GameUtil.progress[3]);
		assertEquals(1,GameUtil.progress[4]);
		play(2,16,true);
		assertEquals(4,GameUtil.progress[4]);
		assertEquals(-1,GameUtil.progress[5]);
	}

	@Test
	public void doneStageRacedAgainReturnsToTheMap()
	{
		// Stage 0 is marked done: racing it again still changes money but leads straight back to
		// the map.
		GameUtil.progress[2] = 4;
		play(0,14,false);
		assertEquals(5,game.state);
		assertEquals(13,GameUtil.progress[1]);
		play(0,14,true);
		assertEquals(5,game.state);
		assertSaved(new byte[] {0,16,4,1,0,0});
	}

	@Test
	public void crashLosesTheCarAndSendsToTheShopOnTheMap()
	{
		startRace(0);
		// brakeY 0 never brakes, so the car crashes and is lost.
		race(0,false);
		assertEquals(-1,GameUtil.progress[0]);
		assertEquals(2,game.state1);
		press(FIVE);
		assertEquals(5,game.state);
		// The map returns with its cursor on the shop.
		assertEquals(3,game.selectedSlot);
	}

	@Test
	public void crashWithLittleMoneyEndsTheGameAndResetsTheSave()
	{
		// 9 is below the cheapest car, so after the crash the game ends in state 14, then goes to
		// the menu, and the save is reset.
		GameUtil.progress[1] = 9;
		startRace(0);
		race(0,false);
		press(FIVE);
		assertEquals(14,game.state);
		press(FIVE);
		assertEquals(3,game.state);
		assertSaved(new byte[] {-1,14,0,0,0,0});
	}

	@Test
	public void pauseResumesTheRaceOrLeavesForTheMenu()
	{
		startRace(0);
		frames(game,5);
		int y = game.y1;
		press(RIGHT_SOFT);
		assertEquals(9,game.state);
		frames(game,5);
		// The pause froze y1.
		assertEquals(y,game.y1);
		press(FIVE);
		frames(game,1);
		assertEquals(4,game.state);
		// One race frame after resuming moved it on.
		assertTrue(game.y1 < y);
		press(RIGHT_SOFT,key(Canvas.DOWN),FIVE);
		assertEquals(3,game.state);
	}

	@Test
	public void saveComesBackAtTheNextStart()
	{
		GameUtil.progress = new byte[] {3,42,4,2,0,0};
		GameUtil.flags[1] = 2;
		GameScreen.savePlayer();
		GameUtil.flags = new byte[2];
		assertSaved(new byte[] {3,42,4,2,0,0});
		assertEquals(2,GameUtil.flags[1]);
	}

	@Test
	public void raceMusicPlaysOnlyWithTheFlagOnAndStopsOffTheRace()
	{
		startRace(0);
		// The music flag is off, so the race has no player until the flag turns on.
		assertNull(game.music);
		GameUtil.flags[0] = 0;
		frames(game,1);
		assertNotNull(game.music);
		press(RIGHT_SOFT);
		assertNotNull(game.music);
		press(key(Canvas.DOWN),FIVE);
		assertNull(game.music);
	}

	@Test
	public void suspendStopsLoopAndMusicAndResumeRestartsThem() throws Exception
	{
		host.startMusic();
		// Stops the music at once and the loop after its current sleep, so frameCounter stops
		// advancing.
		midlet.pauseApp();
		assertNull(host.music);
		Thread.sleep(200);
		int frame = GameUtil.frameCounter;
		Thread.sleep(300);
		assertEquals(frame,GameUtil.frameCounter);
		midlet.startApp();
		Thread.sleep(300);
		// Stops the loop again so later tests paint alone.
		host.stopLoop();
		assertTrue(GameUtil.frameCounter > frame);
		assertSame(host,midlet.display.getCurrent());
	}

	@Test
	public void exitFromTheMenuSaves()
	{
		game.setState((byte) 3);
		GameUtil.progress[1] = 42;
		press(key(Canvas.UP),FIVE);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertSaved(new byte[] {0,42,0,0,0,0});
	}
}
