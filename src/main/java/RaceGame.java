/*
 * Runs a two-car braking race on a 128×160 screen. The player's car and a computer car drive up
 * the track toward a wall at y 35. The player starts braking with a key press, and the computer
 * starts once it passes a precomputed point. paint dispatches on the inherited state: the loading
 * state builds resources one group per frame, then calls resetRace and enters state 4, whose
 * phases run a traffic-light countdown, the race and a result screen. The result comes from the
 * shared score1 and score2 fields and is written into GameUtil.progress, which then routes play to
 * the select, lose or menu screens, while the stage dialog frees images and sends play back to
 * loading.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame extends GameScreen {
	/**
	 * Car state of the computer car, with the same codes as state1.
	 */
	public byte state2;
	/**
	 * Car state of the player: 0 speeding up to top speed, 1 ramping up braking, 2 crashed into
	 * the wall, 3 braking at full strength while drifting left. Both physics and drawing switch on
	 * it.
	 */
	public byte state1;
	/**
	 * Horizontal screen position of the player's car; it starts at 50 and falls by speed1 / 100
	 * each frame.
	 */
	public int x1;

	public int maxAccel1;
	public int topVelocity1;
	/**
	 * Sprites shown during the braking ramp (state 1), indexed [car][model]: row 0 is the player,
	 * picked by carIndex, and row 1 is the computer, picked by selectedSlot + 1.
	 */
	public AnimSprite[][] zCars = new AnimSprite[2][5];
	public byte carIndex;
	public int topVelocity2;

	public byte phase;
	/**
	 * Sprites for state 0, indexed like zCars.
	 */
	public AnimSprite[][] cars = new AnimSprite[2][5];
	/**
	 * Index of the lower of the two 160 px road tiles on screen, derived from scrollOffset in
	 * updateScroll.
	 */
	public byte scrollTile;
	public byte loseCountdown;
	/**
	 * Red, yellow and green sprites of the start countdown, drawn by drawCountdown.
	 */
	public AnimSprite[] lights = new AnimSprite[3];
	/**
	 * Height in pixels of the white brake strip drawn from startY1.
	 */
	public int stripHeight;
	public Image[] backgrounds = new Image[2];
	public int x2;
	/**
	 * Countdown frame from 0 to 26; every 9 frames the next light animates, and at 27 racing
	 * starts.
	 */
	public int flashFrame;
	public int velocity2;
	public Image[] roads = new Image[2];
	/**
	 * Frames left to draw the explosion for each car, [0] the player and [1] the computer; a crash
	 * sets it to twice the burst sprite's frame count.
	 */
	public byte[] burstFrames = new byte[2];
	/**
	 * Camera offset: a world y minus scrollOffset gives the screen y.
	 */
	public int scrollOffset;
	/**
	 * Forward speed in hundredths of a pixel per frame; y1 drops by velocity1 / 100 each frame, so
	 * 1500 moves the car 15 px.
	 */
	public int velocity1;
	public int accelStep2;
	public Image[] results = new Image[3];
	/**
	 * Sprites for state 3, indexed like zCars.
	 */
	public AnimSprite[][] hCars = new AnimSprite[2][5];
	/**
	 * World y at or below which the computer car starts braking.
	 */
	public int startY2;
	public int accel1;
	public int accelStep1;
	/**
	 * Random shift of the computer's brake point; negative values lower startY2, so the car brakes
	 * later and closer to the wall.
	 */
	public int offsetY;
	/**
	 * World y from which full braking at top speed ends near the wall; the white strip is drawn
	 * from here.
	 */
	public int startY1;
	public AnimSprite burst = null;
	public int y2;
	public final int[][] carTableByStage;
	public final int[][] carTable;
	/**
	 * Leftward drift in hundredths of a pixel per frame; it starts at 0 and grows only in state 3.
	 */
	public int speed1;
	public int y1;
	/**
	 * Per slot, set by a win while progress[1] meets that slot's threshold; an unlocked slot skips
	 * its dialog text.
	 */
	public boolean[] unlocked;
	public int accel2;
	public int maxAccel2;
	public int speed2;
	public boolean finished1;
	public boolean finished2;
	public Image[] icons = new Image[2];
	/**
	 * Lose-screen counter, decremented every other frame from 40, so without a key the screen
	 * lasts about 80 frames.
	 */
	public byte loseTimer;
	
	public RaceGame(GameMIDlet midlet)
	{
		super(midlet);
		// Columns feed speed and velocity, topVelocity, maxAccel, accel and accelStep, in that order.
		// carTable rows are picked by carIndex (0–4), and carTableByStage rows by selectedSlot
		// (0–2).
		carTable = new int[][] {
			{0,1500,60,16,2},
			{0,1600,50,10,2},
			{0,1700,56,12,2},
			{0,1800,60,15,2},
			{0,2000,70,20,4},
		};
		carTableByStage = new int[][] {
				{0,1600,56,10,2},
				{0,1700,56,12,2},
				{0,1800,60,15,2},
		};
		// No slot starts unlocked or raced. slotRaced is reset for the first three slots only.
		unlocked = new boolean[3];
		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = false;
			super.slotRaced[i] = false;
		}
	}
	

	/**
	 * Sets the font and a 128×160 clip, then draws the screen for the current state. Exceptions
	 * from a screen are swallowed, and the finally block clears pressedKeys after every frame,
	 * including one that threw.
	 */
	public final void paint(Graphics g)
	{
		try {
			g.setFont(font);
			g.setClip(0,0,128,160);
			switch(super.state)
			{
			case 6: paintOptions(g); break;
			case 5: paintSelect(g); break;
			case 7: paintAbout(g); break;
			case 8: paintShop(g); break;
			case 3: paintMenu(g);
				g.setClip(0,0,128,160);
				// The fee image is anchored to the bottom edge of the menu screen.
				if (super.feeImage != null) g.drawImage(super.feeImage,0,160 - super.feeImage.getHeight(),Graphics.TOP | Graphics.LEFT);
				break;
			case 9: paintPause(g); break;
			case 1: drawLoading(g); break;
			case 4: drawRaceScreen(g); break;
			case 13: drawStageDialog(g); break;
			case 14: drawLoseScreen(g); break;
			case 11: paintIntro(g); break;
			case 12: paintStartMenu(g); break;
			case 15: paintSmsNotice(g); break;
			}
		} catch (Exception e)
		{
		} finally
		{
			super.pressedKeys = 0;
		}
		// On displays larger than 128×160, the area to the right of and below the play area is
		// filled black.
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0);
		g.fillRect(128,0,getWidth() - 128,getHeight());
		g.fillRect(0,160,128,getHeight() - 160);
	}

	/**
	 * Prepares both cars for a new race. The player's parameters come from carTable row
	 * progress[0] and the computer's from carTableByStage row selectedSlot, and phase 3 starts the
	 * countdown. selectedSlot must be set before the call, because the method also loads that
	 * slot's track images.
	 */
	private void resetRace()
	{
		carIndex = GameUtil.progress[0];
		burstFrames[1] = burstFrames[0] = 0;
		loseTimer = loseCountdown = 40;
		scrollTile = 10;
		// The camera starts at 1600, so cars at y 1748 appear at screen y 148, near the bottom.
		scrollOffset = 1600;
		super.score1 = super.score2 = 0;
		setPhase((byte) 3);
		// Both cars start on the same line, 40 px apart.
		y1 = 1748;
		x1 = 50;
		y2 = 1748;
		x2 = 90;		
		speed1 = carTable[carIndex][0];
		velocity1 = carTable[carIndex][0];
		topVelocity1 = carTable[carIndex][1];
		maxAccel1 = carTable[carIndex][2];
		accel1 = carTable[carIndex][3];
		accelStep1 = carTable[carIndex][4];
		speed2 = carTableByStage[super.selectedSlot][0];
		velocity2 = carTableByStage[super.selectedSlot][0];
		topVelocity2 = carTableByStage[super.selectedSlot][1];
		maxAccel2 = carTableByStage[super.selectedSlot][2];
		accel2 = carTableByStage[super.selectedSlot][3];
		accelStep2 = carTableByStage[super.selectedSlot][4];		
		// flags[1] picks the range for offsetY; any other value leaves offsetY from the previous
		// race.
		switch (GameUtil.flags[1])
		{
		case 0: offsetY = GameUtil.randomInt(-30,80); break;
		case 1: offsetY = GameUtil.randomInt(-20,-70); break;
		case 2: offsetY = GameUtil.randomInt(-10,-60); break;
		}
		// For carTable row 0, brakingDistance1 gives 280, so startY1 is 315.
		startY1 = brakingDistance1() + 35; 
		startY2 = brakingDistance2() + 35 + offsetY;
		stripHeight = 20;
		state1 = state2 = 0;
		finished1 = finished2 = false;
		super.crashed = false;
		loadTrackImages();
	}

	private void releaseRaceImages()
	{
		// Drops what loadRaceGroup creates for groups 0–4 so it can be reclaimed before the next load.
		burst = null;
		lights[0] = lights[1] = lights[2] = null;
		for (int j = 0; j < 3; j++)
			results[j] = null;
		for (int i = 0; i < 2; i++)
		{
			cars[i][1] = cars[i][2] = cars[i][3] = null;
			zCars[i][1] = zCars[i][2] = zCars[i][3] = null;
			hCars[i][1] = hCars[i][2] = hCars[i][3] = null;			
		}
		// Models 0 and 4 exist only in the player's row, so only row 0 has them to clear.
		cars[0][0] = cars[0][4] = null;
		zCars[0][0] = zCars[0][4] = null;
		hCars[0][0] = hCars[0][4] = null;		
		icons[0] = icons[1] = null;
	}
	
	/**
	 * Loads the resource group numbered group. drawLoading calls it with frameTimer 0, 1, 2 and so
	 * on; group 5 only sets loaded, which ends loading, and other numbers do nothing.
	 */
	private void loadRaceGroup(int group)
	{
		switch (group)
		{
		case 0: burst = new AnimSprite("/burst.png",4,16,16); break;
		case 1: lights[0] = new AnimSprite("/red.png",3,6,6);
				lights[1] = new AnimSprite("/yellow.png",3,6,6);
				lights[2] = new AnimSprite("/green.png",3,6,6); break;
		case 2: for (int j = 0; j < 3; j++)
					results[j] = GameUtil.loadImage(new StringBuffer().append("/result").append(j).append(".png").toString());break;
		// Models 1–3 are loaded for both rows because the computer uses selectedSlot + 1. Models 0
		// and 4 are loaded only for the player's row, which carIndex indexes from 0 to 4.
		case 3: for (int i = 0; i < 2; i++)
				 {
					cars[i][1] = new AnimSprite(new StringBuffer().append("/car").append(i).append("1.png").toString(),1,10,16); 
					cars[i][2] = new AnimSprite(new StringBuffer().append("/car").append(i).append("2.png").toString(),1,10,16); 
					cars[i][3] = new AnimSprite(new StringBuffer().append("/car").append(i).append("3.png").toString(),1,9,18);
					zCars[i][1] = new AnimSprite(new StringBuffer().append("/zcar").append(i).append("1.png").toString(),1,16,16); 
					zCars[i][2] = new AnimSprite(new StringBuffer().append("/zcar").append(i).append("2.png").toString(),1,16,16); 
					zCars[i][3] = new AnimSprite(new StringBuffer().append("/zcar").append(i).append("3.png").toString(),1,18,17);
					hCars[i][1] = new AnimSprite(new StringBuffer().append("/hcar").append(i).append("1.png").toString(),1,16,10); 
					hCars[i][2] = new AnimSprite(new StringBuffer().append("/hcar").append(i).append("2.png").toString(),1,17,10); 
					hCars[i][3] = new AnimSprite(new StringBuffer().append("/hcar").append(i).append("3.png").toString(),1,18,9);

				 }
					cars[0][0] = new AnimSprite("/car00.png",1,10,16); 
					cars[0][4] = new AnimSprite("/car04.png",1,11,19);
					zCars[0][0] = new AnimSprite("/zcar00.png",1,16,16); 
					zCars[0][4] = new AnimSprite("/zcar04.png",1,18,18);
					hCars[0][0] = new AnimSprite("/hcar00.png",1,16,10); 
					hCars[0][4] = new AnimSprite("/hcar04.png",1,19,10);

					break;
		// Markers drawn above the player's car and the computer's car.
		case 4: icons[0] = GameUtil.loadImage("/1p.png");icons[1] = GameUtil.loadImage("/cpu.png"); break;
		case 5: super.loaded = true; break;
		}
		
	}
	
	/**
	 * Clears the road and background images, then reloads them for selectedSlot, so the old images
	 * can be collected before the new ones are allocated. Slots 0 and 1 share road10.png for every
	 * row but the top one. Background names combine slot + 1 and the index, so slot 0 loads
	 * /back10.png and /back11.png.
	 */
	private void loadTrackImages()
	{
		for (int i = 0; i < backgrounds.length; i++)
			backgrounds[i] = null;
		for (int i = 0; i < roads.length; i++)
			roads[i] = null;
		switch (super.selectedSlot)
		{
		case 0: roads[0] = GameUtil.loadImage("/road10.png");
				roads[1] = GameUtil.loadImage("/road11.png"); break;
		case 1: roads[0] = GameUtil.loadImage("/road10.png");
				roads[1] = GameUtil.loadImage("/road21.png"); break;
		case 2: roads[0] = GameUtil.loadImage("/road30.png");
				roads[1] = GameUtil.loadImage("/road31.png"); break;

		}
		for (int i = 0; i < backgrounds.length; i++)
			backgrounds[i] = GameUtil.loadImage(new StringBuffer().append("/back").append(super.selectedSlot + 1).append(i).append(".png").toString());
	}
	/**
	 * Loading screen (state 1). On each frame before loaded is set, it loads the next resource
	 * group and draws the bar. On the frame after group 5 sets loaded, it resets the race,
	 * switches to state 4 and replaces the boss images with the selected slot's set.
	 */
	private void drawLoading(Graphics g)
	{
		if (super.loaded)
		{
			super.frameTimer = 0;
			resetRace();
			super.active = true;
			setState((byte) 4);
			switch (super.selectedSlot)
			{
			// The three boss images are dropped and the collector is run before loadBoss, so the
			// old and new sets need not be held at the same time.
			case 0: super.bossImages[2] = super.bossImages[1] = super.bossImages[0] = null;
					System.gc();
					loadBoss(0);
					break;
			case 1: super.bossImages[2] = super.bossImages[1] = super.bossImages[0] = null;
					System.gc();
					loadBoss(1);
					break;
			case 2: super.bossImages[2] = super.bossImages[1] = super.bossImages[0] = null;
					System.gc();
					loadBoss(2);
			}
			return;
		}
		// load one resource group per frame
		loadRaceGroup(super.frameTimer++);

		g.setColor(0);
		g.fillRect(0,0,128,160);
		
		g.setColor(0xFFFF0);
		g.drawString("白色刹车带处按5键刹车",64,80,Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		// Width is min(frameTimer, 10) * 10 + 46. Loading ends with frameTimer at 6, giving a bar of
		// about 106 px.
		g.fillRect(15,150 ,(super.frameTimer > 10 ? 10 : super.frameTimer) * 10 + 46,4);
		g.fillRect(14,150,(super.frameTimer > 10 ? 10 : super.frameTimer) * 10 + 48,2);
		GameUtil.drawText(g,"读取中",22, 132,0xffffff,0,Graphics.TOP | Graphics.LEFT);
		
	}

	/**
	 * Returns true only when consumeKeyPress accepts code 18. It then switches to state 9, and
	 * drawRaceScreen skips the rest of that frame.
	 */
	private boolean pausePressed()
	{
		if (pressedKeys == 0) return false;
		boolean actionTaken = false;

		if (consumeKeyPress((byte) 18))
		{
			setState((byte) 9);
			actionTaken = true;
		}
		return actionTaken;
	}
		
	/**
	 * Phases are 0 waiting for a key, 3 countdown, 1 racing and 2 result; only phase 3 needs setup
	 * on entry.
	 */
	private void setPhase(byte newPhase)
	{
		phase = newPhase;
		switch (phase)
		{
		// start the traffic light countdown
		case 3: flashFrame = 0; break;
		}
		
	}
	/**
	 * A key press or loseTimer reaching 0 replaces GameUtil.progress with a fresh array, saves it
	 * and returns to menu state 3. The text is still drawn on that frame.
	 */
	private void drawLoseScreen(Graphics g)
	{
		if (pressedKeys != 0 || loseTimer == 0)
		{
			super.active = false;
			GameUtil.progress = new byte[] {-1,14,0,0,0,0};
			savePlayer();
			setState((byte) 3);
		}
		if (loseTimer > 0)
		{
			GameUtil.drawOverlay(g,0);
			GameUtil.drawText(g,"你失败了",64,80,0xffffff,0,Graphics.TOP | Graphics.HCENTER);
		}
		// The prompt shows only while loseTimer is above 10, which is about the first 60 frames.
		if (loseTimer > 10)
			GameUtil.drawText(g,"按任意键继续",64,140,0xffffff,0xff0000,Graphics.TOP | Graphics.HCENTER);
		if (GameUtil.frameCounter % 2 == 0)
			loseTimer--;
	}

	// distance player 1 covers while braking
	private int brakingDistance1()
	{
		int sum1 = 0;
		int sum2 = 0;
		int sum = topVelocity1;
		// Simulates braking from top speed. topVelocity1 is in hundredths of a pixel per frame.
		// The ramp lasts (maxAccel1 - accel1) / accelStep1 frames, and after that
		// deceleration holds at maxAccel1. For carTable row 0 the ramp is (60 - 16) / 2 = 22
		// frames.
		int timer = (maxAccel1 - accel1) / accelStep1 ;
		for (byte i = 1; i <= timer; i++)
		{
			sum -= accel1 + accelStep1 * i;
			sum1 += sum;
		}
		// After the ramp, counts the whole frames left at maxAccel1. For row 0 the ramp leaves
		// 642, which gives 10 more frames.
		timer = sum/maxAccel1;
		for (byte i = 1; i <= timer; i++)
		{
			sum -= maxAccel1;
			sum2 += sum;
		}
		// The sums are in hundredths: for row 0, 24904 + 3120 = 28024 gives 280 px. The game
		// truncates each frame's step, so the real stopping point can differ slightly.
		return (sum2 + sum1) / 100;
	}	
	// distance player 2 covers while braking
	private int brakingDistance2()
	{
		// Same simulation as brakingDistance1, using the computer car's fields, so resetRace must
		// load those fields first.
		int sum1 = 0;
		int sum2 = 0;
		int sum = topVelocity2;
		int timer = (maxAccel2 - accel2) / accelStep2 ;
		for (byte i = 1; i <= timer; i++)
		{
			sum -= accel2 + accelStep2 * i;
			sum1 += sum;
		}
		timer = sum/maxAccel2;
		for (byte i = 1; i <= timer; i++)
		{
			sum -= maxAccel2;
			sum2 += sum;
		}

		return (sum2 + sum1) / 100;
	}
	
	/**
	 * One race step: state changes first, then both cars move, then the camera follows the player.
	 * The player starts braking when key code 14 is consumed, and the computer once y2 reaches
	 * startY2. Keys are read only in state 0, so later presses do nothing.
	 */
	private void updateRace()
	{
		switch (state1)
		{
		case 0: if (consumeKeyPress((byte) 14)) state1 = 1; break;
		}
		switch (state2)
		{
		case 0:	if (y2 <= startY2) state2 = 1; 
		}

		updatePlayer1();
		updatePlayer2();
		updateScroll();
	}
	/**
	 * Keeps the player's car at or above screen y 80: at y1 1748 and offset 1600 the car sits at
	 * 148, and the camera starts moving once y1 reaches 1680. At 20 or below, the camera stops
	 * following and moves toward 0 by 2 px per frame.
	 */
	private void updateScroll()
	{
		if (scrollOffset > 20)
		{
			if (y1 - scrollOffset <= 80)
				scrollOffset = y1 - 80;
		} else if (scrollOffset > 0)
			scrollOffset += - 2;
		// Road tiles are 160 px tall. A scrollOffset of 1600 gives tile 11 at y = 160 and tile 10
		// at y = 0.
		scrollTile = (byte)(scrollOffset / 160 + 1 );
	}

	private void updatePlayer1()
	{
		
		if (!finished1)
		{
			switch (state1)
			{
			// Speeds up by maxAccel1 per frame and caps one step early, so velocity1 never exceeds
			// topVelocity1.
			case 0: velocity1 += maxAccel1; if (velocity1 + maxAccel1 >= topVelocity1) velocity1 = topVelocity1; break;
			// The check looks one step ahead so accel1 lands exactly on maxAccel1. From 16 rising
			// by 2 it reaches 58, is then set to 60, and the car enters state 3.
			case 1: accel1 += accelStep1; if (accel1 + accelStep1>= maxAccel1) {accel1 = maxAccel1; state1 = 3;} velocity1 -= accel1; break;
			// With braking at full strength the car also slides left at speed1. Each frame spent
			// at x1 <= 0 raises score1, so the car that gets there first builds the larger
			// count.
			case 3: speed1 += maxAccel1;if (speed1 + maxAccel1 >= topVelocity1) speed1 = topVelocity1;velocity1 -= accel1;	if (velocity1 + accel1 <= 0) velocity1 = 0;	if (x1 <= 0) super.score1++;break;

			}
			// Integer division means a speed under 100 moves the car 0 px that frame.
			y1 = y1 - velocity1 / 100;
			if (y1 <= 35)
			{
				y1 = 35;
				switch (state1)
				{
				case 0:
				// Reaching the wall before braking is complete blows the car up. The burst plays
				// for two cycles, progress[0] is cleared and crashed is set, which changes how
				// phase 2 handles the result.
				case 1: burstFrames[0] = (byte)(burst.frameCount * 2);
						state1 = 2;
						super.crashed = true;
						GameUtil.progress[0] = -1;
						super.score1 = -1;break;
				}
				// Reaching the wall in state 3 only ends the run; it is not a crash.
				finished1 = true;
			}
			// Drifting below x 48 while still below y 90 ends the run at x 48. Only a car that
			// reaches full braking nearer the wall keeps drifting and can reach x <= 0.
			x1 = x1 - speed1 / 100;
			if (x1 < 48 && y1 > 90)
			{
				x1 = 48;
				finished1 = true;
			}
			// score1 stays 0 while racing. Any finish leaves it at -2, overwriting the -1 set
			// on a crash, and phase 1 ends once score2 is nonzero too.
			if (finished1) super.score1 = -2;
		} 

	}
	/**
	 * Mirrors updatePlayer1 for the computer car. A crash here only sets score2 to -1 and starts
	 * the burst, leaving crashed and progress[0] alone. Starting at x 90, this car must drift
	 * further than the player to reach x <= 0.
	 */
	private void updatePlayer2()
	{
		if (!finished2)
		{
			switch (state2)
			{
			case 0: velocity2 += maxAccel2;if (velocity2 + maxAccel2 >= topVelocity2) velocity2 = topVelocity2; 	break;
			case 1: accel2 += accelStep2;if (accel2 + accelStep2 >= maxAccel2) {accel2 = maxAccel2; state2 = 3;} velocity2 -= accel2; 				break;
			case 3: speed2 += maxAccel2;if (speed2 + maxAccel2 >= topVelocity2) speed2 = topVelocity2;velocity2 -= accel2;	if (velocity2 + accel2 <= 0) velocity2 = 0;	if (x2 <= 0) super.score2++;		break;
			}
			y2 = y2 - velocity2 / 100;
			if (y2 <= 35 )
			{
				y2 = 35;
				switch (state2)
				{
				case 0:
				case 1: burstFrames[1] = (byte)(burst.frameCount * 2);
						state2 = 2;
						super.score2 = -1; break;
				}
				finished2 = true;
			}
			x2 = x2 - speed2 / 100;
			if (x2 < 48 && y2 > 90)
			{
				x2 = 48;
				finished2 = true;
			}
			if (finished2) super.score2 = -2;

		}		
	}
	/**
	 * Draws the track first and the cars over it.
	 */
	private void drawRaceFrame(Graphics g)
	{
		drawSky(g);
		drawCars(g);
	}
		
	private void drawSky(Graphics g)
	{
	
			// Slot 2 uses a grey fill and the other slots a blue-grey one.
			g.setColor(super.selectedSlot == 2 ? 0x666666 : 0x485871);
	
		
		g.fillRect(0,0,128,160);
		g.setColor(0xffffff);
		g.fillRect(0 ,startY1 - scrollOffset,128,stripHeight);	
		// Draws the tile at the lower screen edge and the one above it; together they cover the
		// 160 px view.
		drawRoadTiles(g,scrollTile);
		drawRoadTiles(g,(byte)(scrollTile - 1));
		
	}

	/**
	 * Draws world tile row at screen y row * 160 - scrollOffset, so with an offset of 1600, row 10
	 * lands at y 0. Row 0, the top of the track, shows only roads[1]. Other rows place the two
	 * background halves at the left and right edges and draw the road over them.
	 */
	private void drawRoadTiles(Graphics g, byte row)
	{
		int y = row * 160 - scrollOffset;
		if (row < 1)
		{
			g.drawImage(roads[1],0,y,Graphics.TOP | Graphics.LEFT);
			return;
		}
			g.drawImage(backgrounds[0],128,y,Graphics.TOP | Graphics.RIGHT);
			g.drawImage(backgrounds[1],0,y,Graphics.TOP | Graphics.LEFT);
			g.drawImage(roads[0],0,y,Graphics.TOP | Graphics.LEFT);
		
	}
	/**
	 * Picks each car's sprite from its state. After a crash the burst is drawn while burstFrames
	 * counts down, and after that the car is not drawn.
	 */
	private void drawCars(Graphics g)
	{
		switch (state1)
		{
		case 0: cars[0][carIndex].draw(g,x1,y1 -scrollOffset);break;
		case 1: zCars[0][carIndex].draw(g,x1,y1 -scrollOffset);break;
		case 2: if (burstFrames[0] > 0)
					{
						burst.draw(g,x1,y1 -scrollOffset);burstFrames[0]--;
					} break;
		case 3: hCars[0][carIndex].draw(g,x1,y1 -scrollOffset);break;
		}
		switch (state2)
		{
		case 0: cars[1][super.selectedSlot + 1].draw(g,x2,y2 -scrollOffset);break;
		case 1:	zCars[1][super.selectedSlot + 1].draw(g,x2,y2 -scrollOffset);break;
		case 2: if (burstFrames[1] > 0)
					{burst.draw(g,x2,y2 -scrollOffset);burstFrames[1]--;} break;
		case 3: hCars[1][super.selectedSlot+1].draw(g,x2,y2 -scrollOffset);break;
		}
	g.setClip(0,0,128,160);
	g.drawImage(icons[0],x1 - 14,y1 -scrollOffset - 40,Graphics.TOP | Graphics.LEFT);
	// keep the opponent's marker on screen
	int markerY = y2 -scrollOffset - 40;
		// The computer car can be off screen, so its marker is clamped to the top edge, or to the
		// bottom edge minus the icon height. The player's marker is not clamped, because the
		// camera follows that car.
		if (markerY <= 0)
			markerY = 0;
		else 
		if (markerY >= 160)
			markerY = 160 - icons[1].getHeight();
	g.drawImage(icons[1],x2 - 14,markerY,Graphics.TOP | Graphics.LEFT);
}

	/**
	 * Race state 4, run once per frame: the pause check, the track and countdown drawing, the
	 * phase logic, and finally clearKeys. In phase 1, the race ends on the first frame when score1
	 * and score2 are both nonzero.
	 */
	private void drawRaceScreen(Graphics g)
	{
		if (pausePressed()) return;
		if (GameUtil.flags[0] == 0)
			super.startMusic();
		drawRaceFrame(g);
		drawCountdown(g);
		switch (phase)
		{
		// waiting for a key
		case 0: if (pressedKeys != 0) setPhase((byte) 3);
					GameUtil.drawText(g,"按任意键开始",64,80,0xffffff,0xff0000,Graphics.TOP | Graphics.HCENTER);
					break;
		// racing
		case 1: updateRace();
		if (super.score1 != 0 && super.score2 != 0)
					{
						{
							setPhase((byte) 2);
							// Marks this slot as raced, so its stage dialog skips straight to
							// loading.
							super.slotRaced[super.selectedSlot] = true;
							pageEnd = 2;
							// A finished car holds -2, and a car past x <= 0 holds a rising frame
							// count, so the larger score wins. Result 0 is a loss for player 1, 2
							// a win and 1 a tie.
							if (super.score1 < super.score2)
								GameUtil.raceResult = 0;
							else if ((super.score1 == super.score2) && (super.score1 != 0))
								GameUtil.raceResult = 1;
							else if (super.score1 > super.score2)
								GameUtil.raceResult = 2;
								
							// Applies the result to progress[1] once, on entering phase 2. A loss
							// without a crash takes away 1 on slot 0 or 2 on the other slots,
							// stopping at 0. A win adds 2 on slot 0 or 4 on the other slots,
							// capped at 99. For example, a slot 1 win at 12 unlocks the slot, sets
							// progress[4] to 1 if it was 0, and leaves 16.
							switch (GameUtil.raceResult)
								{
								
								// A loss after a crash leaves progress[1] unchanged here.
								case 0: if (!super.crashed) switch (super.selectedSlot)
										{
										case 0: if (GameUtil.progress[1] >= 1)
												{
													GameUtil.progress[1]--;
												} else GameUtil.progress[1] = 0; break; 
										case 1: if (GameUtil.progress[1] >= 2)
												{
													GameUtil.progress[1]-=2;
												} else GameUtil.progress[1] = 0; break; 
										case 2: if (GameUtil.progress[1] >= 2)
												{
													GameUtil.progress[1]-=2;
												} else GameUtil.progress[1] = 0; break; 

										}break;
								case 1: break;
								case 2: switch (super.selectedSlot)
										{
										case 0: 
												if ( GameUtil.progress[1] >= 8)
												{	
													if (GameUtil.progress[3] == 0)
														GameUtil.progress[3] = 1;
													unlocked[super.selectedSlot] = true;
												}
												GameUtil.progress[1] += 2;
												break;
										case 1: 
												if (GameUtil.progress[1] >= 12)
												{	
													if (GameUtil.progress[4] == 0)
														GameUtil.progress[4] = 1;
													unlocked[super.selectedSlot] = true;
												}
												GameUtil.progress[1] += 4;
												break;
										case 2: 
												if (GameUtil.progress[1] >= 20)
												{	
													if (GameUtil.progress[5] == 0)
														GameUtil.progress[5] = -1;
													unlocked[super.selectedSlot] = true;
												}
												GameUtil.progress[1] += 4;
												break;
										}									
										if ( GameUtil.progress[1] >= 99)
											GameUtil.progress[1] = 99;
										break;
								}
					
							
						}
					}
					break;
		// showing the result
		case 2: 	loseCountdown--;
					// Keys page the text 2 lines at a time. A tie, a finished stage (progress[slot
					// + 2] equal to 4) or the end of the text resolves the result instead.
					if (pressedKeys != 0)
						if (GameUtil.raceResult != 1 && 
								(GameUtil.progress[super.selectedSlot + 2] != 4) &&
						(pageEnd < super.levelText.length))
							pageEnd += 2;
						else 
						{
						// Text is drawn from index pageEnd - 2, so resetting to 2 starts the
						// next text at its first line.
						pageEnd = 2;
						switch (GameUtil.raceResult)
						{
						// Thresholds are checked again, now after the reward, so a win that brings
						// progress[1] up to the threshold also finishes the stage. For example,
						// slot 0 at 6 rises to 8 in phase 1, and 8 >= 8 here sets progress[2] to
						// 4.
						case 2: 
							switch (super.selectedSlot)
							{
							case 0: 
								if ( GameUtil.progress[1] >= 8)
								{	
									if (GameUtil.progress[3] == 0)
										GameUtil.progress[3] = 1;
									GameUtil.progress[super.selectedSlot + 2] = 4;
									unlocked[super.selectedSlot] = true;
								}
								break;
							case 1: 
								if (GameUtil.progress[1] >= 12)
								{	
									if (GameUtil.progress[4] == 0)
										GameUtil.progress[4] = 1;
									GameUtil.progress[super.selectedSlot + 2] = 4;
									unlocked[super.selectedSlot] = true;
								}
								break;
							case 2: 
								if (GameUtil.progress[1] >= 20)
								{	
									if (GameUtil.progress[5] == 0)
										GameUtil.progress[5] = -1;
								GameUtil.progress[super.selectedSlot + 2] = 4;
									unlocked[super.selectedSlot] = true;
								}
								break;
							}
							// Every win saves and returns to select state 5.
							savePlayer();
							setState((byte) 5);
							break;
						// After a crash, a tie or a loss goes to the map with slot 3 if
						// progress[1] is at least 10. Otherwise it goes to the lose screen, which
						// wipes progress.
						case 1: 
							if (super.crashed)
							{
								if (GameUtil.progress[1] >= 10)
								{
									GameUtil.progress[super.selectedSlot + 2] = 4;
									savePlayer();
									super.selectedSlot = 3;
									setState((byte) 5);
								}
								else {loseTimer = 40;setState((byte) 14);} 
							} else
							{
								savePlayer();
								setState((byte) 5);
							}
							break;							
						case 0: if (super.crashed)
									{
										if (GameUtil.progress[1] >= 10)
										{
											savePlayer();
											super.selectedSlot = 3;
											setState((byte) 5);
										}
										else {loseTimer = 40;setState((byte) 14);}									
									}	else
									{
										savePlayer();
										setState((byte) 5);
									}
									break;
						}
					}	
					
					// Draws the result on every frame of phase 2.
					g.setClip(0,0,128,160); 
					if (GameUtil.raceResult == 0)
					{
						// A progress[slot + 2] of 1 to 3 picks the boss portrait; at 4 the result
						// image and money line are shown instead.
						if (GameUtil.progress[super.selectedSlot + 2] != 4)
						{
							switch (GameUtil.progress[super.selectedSlot + 2])
							{
							case 1: g.drawImage(super.bossImages[0],-12,0,Graphics.TOP | Graphics.LEFT); break;
							case 2: g.drawImage(super.bossImages[1],-12,0,Graphics.TOP | Graphics.LEFT); break;
							case 3: g.drawImage(super.bossImages[2],-12,0,Graphics.TOP | Graphics.LEFT);break;
							}
							g.setColor(0xffffff);
							g.fillRect(8 ,124,112,27);
							g.setColor(0);
							g.setClip(8,124,112,27);
							// Text 2 of the slot, wrapped at 9, is rebuilt every frame.
							super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 2),9);
							// The clip box is 27 px tall and lines are 12 px apart, so the lines
							// at y 126 and 138 show in full and the third is cut off, which
							// matches paging by 2.
							for (int i = 0; i + pageEnd - 2 < super.levelText.length; i++)
								g.drawString(super.levelText[i + pageEnd - 2],10, 126 + i * 12,Graphics.TOP | Graphics.LEFT);
						}
						if (GameUtil.progress[super.selectedSlot + 2] == 4)
						{
							g.drawImage(results[GameUtil.raceResult],64,80,Graphics.TOP | Graphics.HCENTER);
							switch (super.selectedSlot)
							{
							case 0: g.drawString("损失金钱1000",64 - g.getFont().stringWidth("损失金钱1000") / 2,130,Graphics.TOP | Graphics.LEFT);break;
							case 1: g.drawString("损失金钱2000",64 - g.getFont().stringWidth("损失金钱2000") / 2,130,Graphics.TOP | Graphics.LEFT); break;
							case 2: g.drawString("损失金钱2000",64 - g.getFont().stringWidth("损失金钱2000") / 2,130,Graphics.TOP | Graphics.LEFT); break;
							}
						}
					}
						else
						if (GameUtil.raceResult == 2)
						{
							if (GameUtil.progress[super.selectedSlot + 2] != 4)
							{
								// After a win, progress[1] picks text 3, 4 or 5 and raises
								// progress[slot + 2] to stage 1, 2 or 3 without lowering it. The
								// bands are below 5, 5–7 and 8 or more for slot 0; below 10, 10–11
								// and 12 or more for slot 1; and below 15, 15–19 and 20 or more
								// for slot 2.
								switch (super.selectedSlot)
								{
							case 0:   if (GameUtil.progress[1] < 5)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 3),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 0)
												GameUtil.progress[super.selectedSlot + 2] = 1;
										}	
										else if (GameUtil.progress[1] >= 5 && GameUtil.progress[1] < 8)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 4),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 1)
												GameUtil.progress[super.selectedSlot + 2] = 2;
										}
										else if (GameUtil.progress[1] >= 8)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 5),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 2)
												GameUtil.progress[super.selectedSlot + 2] = 3;
										}
										break;

							case 1:   if (GameUtil.progress[1] < 10)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 3),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 0)
												GameUtil.progress[super.selectedSlot + 2] = 1;
										}	
										else if (GameUtil.progress[1] >= 10 && GameUtil.progress[1] < 12)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 4),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 1)
												GameUtil.progress[super.selectedSlot + 2] = 2;
										}
										else if (GameUtil.progress[1] >= 12)
												{
													super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 5),9);
													if (GameUtil.progress[super.selectedSlot + 2] <= 2)
														GameUtil.progress[super.selectedSlot + 2] = 3;
												}
										break;

							case 2:   if (GameUtil.progress[1] < 15)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 3),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 0)
												GameUtil.progress[super.selectedSlot + 2] = 1;
										}	
										else if (GameUtil.progress[1] >= 15 && GameUtil.progress[1] < 20)
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 4),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 1)
												GameUtil.progress[super.selectedSlot + 2] = 2;
										}
										else if (GameUtil.progress[1] >= 20) 
										{
											super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot, 5),9);
											if (GameUtil.progress[super.selectedSlot + 2] <= 2)
												GameUtil.progress[super.selectedSlot + 2] = 3;
										}
										break;

								}
								switch (GameUtil.progress[super.selectedSlot + 2])
								{
								case 1: g.drawImage(super.bossImages[0],-12,0,Graphics.TOP | Graphics.LEFT); break;
								case 2: g.drawImage(super.bossImages[1],-12,0,Graphics.TOP | Graphics.LEFT); break;
								case 3: g.drawImage(super.bossImages[2],-12,0,Graphics.TOP | Graphics.LEFT);break;
								}
								g.setColor(0xffffff);
								g.fillRect(8 ,124,112,27);
								g.setColor(0);
								g.setClip(8,124,112,27);
								for (int i = 0; i + pageEnd - 2 < super.levelText.length; i++)
									g.drawString(super.levelText[i + pageEnd - 2],10, 126 + i * 12,Graphics.TOP | Graphics.LEFT);
							
							}
							if (GameUtil.progress[super.selectedSlot + 2] == 4)
							{
								g.drawImage(results[GameUtil.raceResult],64,80,Graphics.TOP | Graphics.HCENTER);
								switch (super.selectedSlot)
								{
								case 0: g.drawString("赢取金钱2000",64 - g.getFont().stringWidth("赢取金钱2000") / 2,130,Graphics.TOP | Graphics.LEFT); break;
								case 1: g.drawString("赢取金钱4000",64 - g.getFont().stringWidth("赢取金钱4000") / 2,130,Graphics.TOP | Graphics.LEFT); break;
								case 2: g.drawString("赢取金钱4000",64 - g.getFont().stringWidth("赢取金钱4000") / 2,130,Graphics.TOP | Graphics.LEFT); break;
								}
								
							}
						} 
							else if (GameUtil.raceResult == 1)
						{
							// A tie shows only results[1].
							g.drawImage(results[GameUtil.raceResult],64,80,Graphics.TOP | Graphics.HCENTER);
						}
					break;

		}

		super.clearKeys();
	}

	/**
	 * Acts only in phase 3. flashFrame / 9 picks the light that animates, and its frame is
	 * (flashFrame mod 9) / 3; the other lights show frame 0, so at flashFrame 13 yellow shows
	 * frame 1. updateRace is not run during the countdown, so the cars stay put.
	 */
	private void drawCountdown(Graphics g)
	{
		g.setClip(0,0,128,160);
		switch (phase)
		{
		case 3:
					switch (flashFrame / 9)
					{
					case 0: lights[0].drawFrame(flashFrame / 3,g,52, 60); lights[1].drawFrame(0,g,64,60);lights[2].drawFrame(0,g,76,60); break;
					case 1: lights[0].drawFrame(0,g,52, 60); lights[1].drawFrame((flashFrame - 9) / 3, g,64,60);lights[2].drawFrame(0,g,76,60); break;
					case 2: lights[0].drawFrame(0,g,52, 60); lights[1].drawFrame(0, g,64,60);lights[2].drawFrame((flashFrame - 18) / 3,g,76,60);break;
					}
					if (++flashFrame >= 27) setPhase((byte) 1);
					break;		
		}
	}
	
	/**
	 * Stage dialog, state 13. Key presses page the slot's text. When the text ends, loading starts
	 * if the slot is unlocked or already raced, or if its next levelData entry is 9; otherwise the
	 * next text entry is shown. A slot whose predecessor is locked shows only text (3, 0). Once
	 * textShown is set, images are released and state 1 begins.
	 */
	private void drawStageDialog(Graphics g)
	{
		if (pressedKeys != 0)
		{
			if (!unlocked[super.selectedSlot] && (pageEnd < super.levelText.length))
					pageEnd += 2;
			else {
		
				if (unlocked[super.selectedSlot])
				{
					super.levelText = null;
					super.textShown = true;
				} else
				if (super.selectedSlot == 0 || (super.selectedSlot >= 1 && unlocked[super.selectedSlot -1]) )
				{
						// levelIndex is advanced before the lookup, so each finished text moves to
						// the next entry; an entry of 9 means no more text and leads to loading.
						if (super.slotRaced[super.selectedSlot])
						{
							super.textShown = true;
							super.levelText = null;
						} else if (GameUtil.levelData[super.selectedSlot][++super.levelIndex] == 9 )
						{
							super.levelText = null;
							super.textShown = true;
						} else 
							super.levelText = GameUtil.wrapText(GameUtil.getText(super.selectedSlot,super.levelIndex),9);
				} else if (!unlocked[super.selectedSlot]) super.levelText = GameUtil.wrapText(GameUtil.getText(3,0),9);

				  if (super.textShown)
				  {
				  	// Releases the select and race images and clears loaded, so drawLoading
				  	// rebuilds everything from group 0.
				  	releaseSelectImages();
				  	releaseRaceImages();
					super.loaded = false; 
				  	setState((byte) 1);
				  }


			}


		}
		// Backdrop: the select background, the shop icon, one map frame per button and the cursor
		// on the selected slot.
		g.drawImage(super.selectBack,0,0,Graphics.TOP | Graphics.LEFT);
		// The shop image sits 28 px left of and 14 px above button 3's point.
		g.drawImage(super.shopImage,super.buttonPos[3][0] - 4 - 24,super.buttonPos[3][1] + 10 - 24,Graphics.TOP | Graphics.LEFT);
		// Frame i goes to buttonPos[i], so buttonPos needs at least mapSprite.frameCount entries.
		for (int i = 0; i < super.mapSprite.frameCount; i++)
			super.mapSprite.drawFrame(i,g,super.buttonPos[i][0],super.buttonPos[i][1] + 10);
		super.cursorSprite.draw(g,super.buttonPos[super.selectedSlot][0],super.buttonPos[super.selectedSlot][1]);
		g.setClip(0,0,128,160); 
		// The boss portrait follows the slot's progress stage from 1 to 3; other values draw none.
		switch (GameUtil.progress[super.selectedSlot + 2])
		{
		case 1: g.drawImage(super.bossImages[0],-12,0,Graphics.TOP | Graphics.LEFT); break;
		case 2: g.drawImage(super.bossImages[1],-12,0,Graphics.TOP | Graphics.LEFT); break;
		case 3: g.drawImage(super.bossImages[2],-12,0,Graphics.TOP | Graphics.LEFT);break;
		}
		g.setColor(0xffffff);
		g.fillRect(8 ,125,112,26);
		g.setColor(0);
		// Text box 26 px tall, which fits two 12 px lines, matching the paging by 2.
		g.setClip(8,125,112,26);
		for (int i = 0; i + pageEnd - 2 < super.levelText.length; i++)
			g.drawString(super.levelText[i + pageEnd - 2],10, 126 + i * 12,Graphics.TOP | Graphics.LEFT);
		
	}
}
