/*
 * Draws frames cut from one strip image, frame i starting i frame widths from its left edge, each
 * centred on the given point. draw cycles through them with a private counter that wraps at
 * frameCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames stand side by side in one image.
public final class AnimSprite {
	public int frameCount;
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int frame;

	public AnimSprite(String path, int frameCount, int frameWidth, int frameHeight)
	{
		this.image = GameUtil.loadImage(path);
		this.frameCount = frameCount;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	// Frame i centred on (x, y).
	public void drawFrame(int i, Graphics g, int x, int y)
	{
		g.drawRegion(image,i * frameWidth,0,frameWidth,frameHeight,Sprite.TRANS_NONE,x,y,Graphics.HCENTER | Graphics.VCENTER);
	}

	// The current frame, then the next one for the following call.
	public void draw(Graphics g, int x, int y)
	{
		drawFrame(frame,g,x,y);
		// With frameCount 1, as the map cursor has, frame stays 0; a frameCount of 0 makes this
		// modulo throw ArithmeticException.
		frame = (frame + 1) % frameCount;
	}
}
