package game.audio;

import javax.microedition.lcdui.Graphics;

/**
 * The water below Terrain.waterLine, drawn over the land. GameData.detailLevel (0..3) adds the
 * surface line and one or two rows of moving waves.
 */
public final class Water {

    private int phase;

    public void update(int dt) {
        phase += dt;
    }

    public void paint(Graphics g) {
        int top = Terrain.waterLine - Terrain.scrollY();
        if (top >= GameApp.height)
            return;
        g.setColor(0x1a3c8c);
        g.fillRect(0, top, GameApp.width, GameApp.height - top);
        if (GameData.detailLevel >= 1) {
            g.setColor(0x6a9cec);
            g.drawLine(0, top, GameApp.width, top);
        }
        int shift = MathUtil.toInt(phase * 12) % 16;
        for (int row = 0; row < GameData.detailLevel - 1; row++) {
            g.setColor(row == 0 ? 0x4a7cdc : 0x2a5cbc);
            int y = top + 3 + row * 6;
            for (int x = -16 + (row == 0 ? shift : -shift); x < GameApp.width + 16; x += 16)
                g.drawArc(x - Terrain.scrollX() % 16, y, 8, 4, 0, 180);
        }
    }
}
