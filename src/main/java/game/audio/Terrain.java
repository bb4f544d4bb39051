package game.audio;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The destructible landscape: 768 x 512 px. solid holds one bit per 2x2 px cell (row y/2, word
 * (x/2)/32, bit (x/2)%32) and pixels the ARGB picture (0 is transparent). A load runs in slices:
 * generate (or buildMission) fills the cells from a height-map and cuts caves, decorate colours
 * the pixels, and each call raises loadProgress towards 89.
 */
public final class Terrain {

    private static final int WIDTH = 768;
    private static final int HEIGHT = 512;
    private static final int SLICES = 8;
    private static final int GIRDER = 0xFFA0A8B0;
    private static final int GIRDER_EDGE = 0xFF505860;
    // Per map: surface edge, soil, soil speckle, crater rim, sky top, sky bottom.
    private static final int[][] PALETTES = {
        {0x4CB23A, 0x8A5A2B, 0x6B4420, 0x3E2814, 0, 0},
        {0xF0F8FF, 0x868D96, 0x686E76, 0x41464D, 0x203A80, 0xA8C8F0},
        {0xE8C870, 0xC08A40, 0x9A6A2C, 0x5C3E18, 0, 0},
        {0xC060E0, 0x603080, 0x482060, 0x281034, 0x100820, 0xE07040}
    };

    public static int[][] solid;
    public static int loadProgress;
    public static int waterLine = 480;
    private static int[] pixels;
    private static int camX;
    private static int camY;
    private static int rimColour;

    public byte loadStage;
    public boolean loading;
    public boolean hasSky;
    private Random rnd;
    private int[] heights = new int[WIDTH];
    private int[] palette;
    private int map;
    private int[] skyBands;
    /** The visible part of pixels, drawn as one image with its transparency. */
    private int[] view;
    private boolean mission;
    private int step;
    private int risen;

    public Terrain() {
        solid = new int[HEIGHT / 2][WIDTH / 64];
        pixels = new int[WIDTH * HEIGHT];
    }

    public static boolean inBounds(int word, int row, int bit) {
        return word >= 0 && word < WIDTH / 64 && row >= 0 && row < HEIGHT / 2 - 1 && bit >= 0 && bit < 32;
    }

    public static boolean isSolid(int x, int y) {
        if (x < 0 || y < 0 || x >= WIDTH || y >= HEIGHT)
            return false;
        x >>= 1;
        return (solid[y >> 1][x >> 5] & 1 << (x & 31)) != 0;
    }

    private static void setCell(int cx, int cy, boolean on) {
        if (cx < 0 || cy < 0 || cx >= WIDTH / 2 || cy >= HEIGHT / 2)
            return;
        if (on)
            solid[cy][cx >> 5] |= 1 << (cx & 31);
        else
            solid[cy][cx >> 5] &= ~(1 << (cx & 31));
    }

    private static void fillCellPixels(int cx, int cy, int colour) {
        int i = (cy * 2) * WIDTH + cx * 2;
        pixels[i] = colour;
        pixels[i + 1] = colour;
        pixels[i + WIDTH] = colour;
        pixels[i + WIDTH + 1] = colour;
    }

    /** Clears every cell whose centre lies within r px of (x, y), then darkens a 2 px rim. */
    public static void carve(int x, int y, int r) {
        int outer = r + 2;
        for (int cy = (y - outer) >> 1; cy <= (y + outer) >> 1; cy++) {
            if (cy < 0 || cy >= HEIGHT / 2)
                continue;
            int dy = cy * 2 + 1 - y;
            for (int cx = (x - outer) >> 1; cx <= (x + outer) >> 1; cx++) {
                if (cx < 0 || cx >= WIDTH / 2)
                    continue;
                int dx = cx * 2 + 1 - x;
                int d = dx * dx + dy * dy;
                if (d <= r * r) {
                    setCell(cx, cy, false);
                    fillCellPixels(cx, cy, 0);
                } else if (d <= outer * outer && isSolid(cx * 2, cy * 2)) {
                    fillCellPixels(cx, cy, rimColour);
                }
            }
        }
    }

    public void load(byte map, int extras) {
        mission = false;
        start(new Random(System.currentTimeMillis()), map & 3);
    }

    public void loadMission() {
        mission = true;
        start(new Random(GameData.missionNumber * 7919L + 17), (GameData.missionNumber - 1) & 3);
    }

    private void start(Random r, int look) {
        rnd = r;
        map = look;
        palette = PALETTES[map];
        hasSky = map == 1 || map == 3;
        rimColour = 0xFF000000 | palette[3];
        for (int i = 0; i < HEIGHT / 2; i++)
            for (int j = 0; j < WIDTH / 64; j++)
                solid[i][j] = 0;
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0;
        makeHeights();
        waterLine = 480;
        risen = 0;
        step = 0;
        loadStage = 0;
        loading = true;
        loadProgress = 1;
    }

    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Hills from random points every 64 px, joined by smoothstep, plus small bumps every 16 px. A
     * height past the map's bottom leaves its columns without land.
     */
    private void makeHeights() {
        int[] big = new int[WIDTH / 64 + 1];
        int[] small = new int[WIDTH / 16 + 1];
        for (int i = 0; i < big.length; i++)
            big[i] = 170 + rnd.nextInt(200);
        // A plain match has one or two gaps below the water between its land masses.
        if (!mission)
            for (int n = 1 + rnd.nextInt(2); n > 0; n--)
                big[1 + rnd.nextInt(big.length - 2)] = 530;
        for (int i = 0; i < small.length; i++)
            small[i] = rnd.nextInt(13) - 6;
        for (int x = 0; x < WIDTH; x++) {
            int h = lerp(big, x, 64) + lerp(small, x, 16);
            if (mission) {
                // Keeps the mission crate's drop zone (x 680..728) clear above y 180.
                int d = x < 680 ? 680 - x : (x > 728 ? x - 728 : 0);
                if (h < 190 - 2 * d)
                    h = 190 - 2 * d;
            }
            if (h < 150)
                h = 150;
            heights[x] = h;
        }
    }

    private static int lerp(int[] p, int x, int span) {
        int i = x / span;
        int t = ((x - i * span) << 16) / span;
        int s = mul(mul(t, t), (3 << 16) - 2 * t);
        return p[i] + mul(p[i + 1] - p[i], s);
    }

    /** One slice of columns per call; the last call cuts caves and adds islands. */
    public void generate() {
        if (step < SLICES) {
            int per = WIDTH / 2 / SLICES;
            for (int cx = step * per; cx < (step + 1) * per; cx++) {
                int top = heights[cx * 2] >> 1;
                for (int cy = top; cy < HEIGHT / 2; cy++)
                    setCell(cx, cy, true);
            }
            step++;
            loadProgress = 1 + 5 * step;
            return;
        }
        int caves = 10 + rnd.nextInt(6);
        for (int i = 0; i < caves; i++) {
            int x = 40 + rnd.nextInt(WIDTH - 80);
            int y = heights[x] + 30 + rnd.nextInt(90);
            if (y > 440)
                y = 440;
            ellipse(x, y, 20 + rnd.nextInt(20), 12 + rnd.nextInt(10), false);
        }
        {
            int islands = (map >= 2 ? 6 : 3) + rnd.nextInt(3);
            for (int i = 0; i < islands; i++) {
                int rx = 24 + rnd.nextInt(26);
                int ry = 10 + rnd.nextInt(10);
                int x = 60 + rnd.nextInt(560);
                int low = HEIGHT;
                for (int j = x - rx; j <= x + rx; j++)
                    if (j >= 0 && j < WIDTH && heights[j] < low)
                        low = heights[j];
                int y = low - 40 - ry;
                if (y - ry >= 40)
                    ellipse(x, y, rx, ry, true);
            }
        }
        step = 0;
        loadStage = 1;
        loadProgress = 46;
    }

    private void ellipse(int x, int y, int rx, int ry, boolean on) {
        for (int cy = (y - ry) >> 1; cy <= (y + ry) >> 1; cy++) {
            int dy = ((cy * 2 + 1 - y) << 16) / ry;
            for (int cx = (x - rx) >> 1; cx <= (x + rx) >> 1; cx++) {
                int dx = ((cx * 2 + 1 - x) << 16) / rx;
                if (mul(dx, dx) + mul(dy, dy) <= 1 << 16)
                    setCell(cx, cy, on);
            }
        }
    }

    /** The 4 outermost px columns on each side hold no land above the water. */
    private void clearEdges() {
        for (int cy = 0; cy < HEIGHT / 2 && cy * 2 < waterLine; cy++) {
            for (int cx = 0; cx < 2; cx++) {
                setCell(cx, cy, false);
                setCell(WIDTH / 2 - 1 - cx, cy, false);
                fillCellPixels(cx, cy, 0);
                fillCellPixels(WIDTH / 2 - 1 - cx, cy, 0);
            }
        }
    }

    /** Colours one slice of px columns: an edge colour on each surface, speckled soil below. */
    public void decorate() {
        int edge = 0xFF000000 | palette[0];
        int soil = 0xFF000000 | palette[1];
        int dark = 0xFF000000 | palette[2];
        int per = WIDTH / SLICES;
        for (int x = step * per; x < (step + 1) * per; x++) {
            int depth = 0;
            for (int y = 0; y < HEIGHT; y++) {
                int c = 0;
                if (isSolid(x, y)) {
                    if (depth < 4)
                        c = edge;
                    else if (rnd.nextInt(6) == 0)
                        c = dark;
                    else
                        c = soil;
                    depth++;
                } else {
                    depth = 0;
                }
                pixels[y * WIDTH + x] = c;
            }
        }
        step++;
        loadProgress = step < SLICES ? 46 + 5 * step : 89;
    }

    /** Missions run generate's work in stage 0 and decorate's in stage 1, then finish. */
    public void buildMission() {
        if (loadStage == 0) {
            generate();
        } else {
            decorate();
            if (loadProgress > 88)
                finish();
        }
    }

    /** Clears the edges once the land is built and coloured; start has already reset the water. */
    public void finish() {
        clearEdges();
    }

    /** Sky gradient: 16 bands of 32 world px from the top colour to the bottom colour. */
    public void prepareLayers() {
        skyBands = new int[16];
        int a = palette[4];
        int b = palette[5];
        for (int i = 0; i < 16; i++) {
            int t = (i << 16) / 15;
            int r = (a >> 16 & 255) + mul((b >> 16 & 255) - (a >> 16 & 255), t);
            int g = (a >> 8 & 255) + mul((b >> 8 & 255) - (a >> 8 & 255), t);
            int bl = (a & 255) + mul((b & 255) - (a & 255), t);
            skyBands[i] = r << 16 | g << 8 | bl;
        }
    }

    public static int scrollX() {
        return camX;
    }

    public static int scrollY() {
        return camY;
    }

    public void setCamera(int x, int y) {
        camX = clamp(x - GameApp.width / 2, WIDTH - GameApp.width);
        camY = clamp(y - GameApp.height / 2, HEIGHT - GameApp.height);
    }

    private static int clamp(int v, int max) {
        if (v > max)
            v = max;
        if (v < 0)
            v = 0;
        return v;
    }

    public void paint(Graphics g) {
        int w = Math.min(GameApp.width, WIDTH);
        int h = Math.min(GameApp.height, HEIGHT);
        if (view == null || view.length != w * h)
            view = new int[w * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(pixels, (camY + y) * WIDTH + camX, view, y * w, w);
        g.drawImage(Image.createRGBImage(view, w, h, true), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void paintLayered(Graphics g) {
        if (skyBands != null) {
            for (int i = 0; i < 16; i++) {
                int y = i * 32 - camY;
                int h = i == 15 ? GameApp.height - y : 32;
                if (y + h <= 0 || y >= GameApp.height)
                    continue;
                g.setColor(skyBands[i]);
                g.fillRect(0, y, GameApp.width, h);
            }
        }
        paint(g);
    }

    /** Free when inside the map with no land at the point or up to 12 px above it. */
    public static boolean canTeleport(short x, short y) {
        if (x < 0 || x >= WIDTH || y - 12 < 0 || y >= HEIGHT)
            return false;
        for (int i = 0; i <= 12; i += 2)
            if (isSolid(x, y - i))
                return false;
        return true;
    }

    /** Girder kinds 8..11 in a 32x32 box: horizontal, "/", vertical, "\", about 6 px thick. */
    private static boolean inGirder(int kind, int dx, int dy) {
        if (dx < 0 || dy < 0 || dx > 31 || dy > 31)
            return false;
        switch (kind) {
            case 8:
                return dy >= 13 && dy <= 18;
            case 9:
                return Math.abs(dx + dy - 31) <= 4;
            case 10:
                return dx >= 13 && dx <= 18;
            case 11:
                return Math.abs(dy - dx) <= 4;
            default:
                return false;
        }
    }

    /** (x, y) is the box's top-left. */
    public boolean canPlaceGirder(short x, short y, byte kind) {
        for (int dy = 0; dy < 32; dy++)
            for (int dx = 0; dx < 32; dx++)
                if (inGirder(kind, dx, dy)) {
                    int px = x + dx;
                    int py = y + dy;
                    if (px < 0 || py < 0 || px >= WIDTH || py >= HEIGHT || isSolid(px, py))
                        return false;
                }
        return true;
    }

    /** (x, y) is the box's centre. */
    public void placeGirder(short x, short y, byte kind, boolean draw) {
        int left = x - 16;
        int top = y - 16;
        for (int dy = 0; dy < 32; dy++)
            for (int dx = 0; dx < 32; dx++) {
                int px = left + dx;
                int py = top + dy;
                if (!inGirder(kind, dx, dy) || px < 0 || py < 0 || px >= WIDTH || py >= HEIGHT)
                    continue;
                setCell(px >> 1, py >> 1, true);
                if (draw) {
                    boolean inner = inGirder(kind, dx - 1, dy) && inGirder(kind, dx + 1, dy)
                            && inGirder(kind, dx, dy - 1) && inGirder(kind, dx, dy + 1);
                    pixels[py * WIDTH + px] = inner ? GIRDER : GIRDER_EDGE;
                }
            }
    }

    /** Sudden death: the water rises 1 px per call, 8 px per turn, then reports settled. */
    public boolean isSettled() {
        if (risen < 8) {
            waterLine--;
            risen++;
            return false;
        }
        risen = 0;
        return true;
    }
}
