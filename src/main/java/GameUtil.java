/*
 * Holds the state shared between screens and helpers for drawing and text. progress and flags are
 * the static arrays GameScreen loads and saves, so every screen and race reads and changes the
 * same copy. texts and levelData feed the stage dialogs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	// [0] car owned (carTable row, -1 none), [1] money in thousands, [2..4] boss step of stages
	// 0–2 (4 = stage done), [5] -1 once stage 2 is done.
	public static byte[] progress = {-1,14,0,0,0,0};
	// [0] music (0 = on), [1] difficulty 0–2.
	public static byte[] flags = {0,0};
	public static int raceResult;
	public static int frameCounter;
	// The dialog of each stage before a race: getText indices, ended by a 9.
	public static final byte[][] levelData = {
		{0,1,9},
		{0,1,9},
		{0,1,9},
	};
	// Per stage: 0–1 before the race, 2 after a loss, 3–5 after a win by money band. Row 3 is the
	// locked stage.
	private static final String[][] texts = {
		{"新手你好，我在终点墙前等你", "刹车太晚会撞墙，太早会输", "回去多练练吧", "运气不错嘛", "有点本事", "我服了，你赢了"},
		{"山路上可没有那么容易", "准备好了就出发吧", "你还差得远呢", "这次算你走运", "你的刹车很准", "下一站等着你"},
		{"我是最后的对手", "让我看看你的真本事", "你不是我的对手", "侥幸而已", "你确实很强", "你就是刹车之王"},
		{"请先赢下前一站"},
	};
	private static final Random random = new Random();

	public static String getText(int slot, int index)
	{
		return texts[slot][index];
	}

	/**
	 * Pieces of n characters each, the last possibly shorter; ceiling division gives, for 20
	 * characters and n 9, three lines of 9, 9 and 2. Empty text gives no lines.
	 */
	public static String[] wrapText(String text, int n)
	{
		String[] lines = new String[(text.length() + n - 1) / n];
		for (int i = 0; i < lines.length; i++)
			lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
		return lines;
	}

	/**
	 * Inclusive at both ends and in either order: (5, 2) gives 2 + nextInt(4), so 2 to 5.
	 */
	public static int randomInt(int a, int b)
	{
		int low = Math.min(a, b);
		return low + random.nextInt(Math.max(a, b) - low + 1);
	}

	/**
	 * A missing or unreadable image comes back as null instead of throwing.
	 */
	public static Image loadImage(String path)
	{
		try {
			return Image.createImage(path);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Draws the text at all nine 1 px offsets in the outline colour, then once on top in the main
	 * colour.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int colour, int outlineColour, int anchor)
	{
		g.setColor(outlineColour);
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				g.drawString(text,x + dx,y + dy,anchor);
		g.setColor(colour);
		g.drawString(text,x,y,anchor);
	}

	// Every other line is filled, so the frame below shows through however often it is drawn.
	public static void drawOverlay(Graphics g, int colour)
	{
		// The clip is reset to the whole screen first, so a clip left by earlier drawing cannot
		// cut the overlay short.
		g.setClip(0,0,128,160);
		g.setColor(colour);
		for (int y = 0; y < 160; y += 2)
			g.fillRect(0,y,128,1);
	}
}
