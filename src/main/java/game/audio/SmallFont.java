package game.audio;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's small text font, over a device font; text takes the colour already set. */
public final class SmallFont {

    private Font font;

    public SmallFont(Font font) {
        this.font = font;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
