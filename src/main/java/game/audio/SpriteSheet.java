/*
 * Draws one frame of a horizontal strip: drawFrame clips to a width by height box at the target,
 * draws the whole image shifted left so only that frame shows, then restores the caller's clip.
 */
package game.audio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A strip of equal frames side by side in one image. */
public final class SpriteSheet {

    public int width;
    public int height;
    private Image image;

    public SpriteSheet(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Frame 2 at width 16 draws the image at x - 32, so its columns 32..47 fill the clipped
        // box.
        g.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
        // Without this, later drawing would stay confined to the frame's box.
        g.setClip(cx, cy, cw, ch);
    }
}
