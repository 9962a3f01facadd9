import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The PNG encoder of the image loader, indexed and RGBA, and its seven transforms. */
public class PngTest {
    static final int W = 3, H = 2;

    @Before
    public void palettesLoaded() {
        Game.toMainMenu();
    }

    /** Puts raw pixels where readImage puts them, encodes them and decodes the PNG. */
    static BufferedImage encode(byte[] raw, int palette) throws IOException {
        // The raw pixels end one byte before 21914, where readImage leaves them: with 6 bytes,
        // start is 21907.
        int start = 21914 - raw.length - 1;
        System.arraycopy(raw, 0, GameScreen.pngData, start, raw.length);
        GameScreen.pngWidth = W;
        GameScreen.pngHeight = H;
        GameScreen.imagePalette = palette;
        // These fields are static, so each is set here rather than left over from an earlier test
        // or transform.
        GameScreen.pngSwapDims = false;
        Game.call("backupPixels", start, raw.length);
        Game.call("buildPng", start);
        return decoded();
    }

    static BufferedImage decoded() throws IOException {
        // Only the first pngDataLen bytes are the PNG; the rest of the shared buffer still holds
        // raw pixels.
        return ImageIO.read(new ByteArrayInputStream(GameScreen.pngData, 0, GameScreen.pngDataLen));
    }

    /**
     * Expands an RGB565 palette entry to opaque ARGB, copying the top bits into the low ones: r 31
     * gives 255, g 32 gives 130.
     */
    static int paletteColor(int index) {
        int c = GameScreen.gfxPalette[0][index];
        int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
        return 0xFF000000 | ((r << 3) + (r >> 2)) << 16 | ((g << 2) + (g >> 4)) << 8 | (b << 3) + (b >> 2);
    }

    @Test(timeout = 60000)
    public void indexedPixelsKeepTheirColoursAndIndexZeroIsTransparent() throws IOException {
        BufferedImage image = encode(new byte[] {0, 1, 2, 3, 4, 5}, 0);
        assertEquals(W, image.getWidth());
        assertEquals(H, image.getHeight());
        assertEquals("index 0 is transparent", 0, image.getRGB(0, 0) >>> 24);
        for (int i = 1; i < 6; i++) {
            // Pixels are row by row, W to a row: pixel i sits at (i % W, i / W).
            assertEquals(paletteColor(i), image.getRGB(i % W, i / W));
        }
    }

    @Test(timeout = 60000)
    public void rgbaPixelsAreStoredBlueGreenRedAlpha() throws IOException {
        byte[] raw = new byte[W * H * 4];
        for (int i = 0; i < W * H; i++) {
            raw[i * 4] = (byte) (10 * i);
            raw[i * 4 + 1] = (byte) 200;
            raw[i * 4 + 2] = (byte) (250 - i);
            raw[i * 4 + 3] = (byte) (i == 0 ? 0 : 255);
        }
        // Palette 255 makes buildPng read four bytes per pixel instead of palette indices.
        BufferedImage image = encode(raw, 255);
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        // Pixel (1, 1) is i = 4: the bytes 40, 200, 246, 255 decode to red 246, green 200 and blue
        // 40.
        assertEquals(0xFF000000 | (250 - 4) << 16 | 200 << 8 | 40, image.getRGB(1, 1));
    }

    @Test(timeout = 60000)
    public void transformsTurnAndMirror() throws IOException {
        // Values 1 to 6, so that no pixel is the transparent index 0 and each one can be told
        // apart.
        encode(new byte[] {1, 2, 3, 4, 5, 6}, 0);
        // old(x, y) has index 1 + x + 3 * y; each row lists the expected image, row by row.
        int[][] expected = {
            {},
            {4, 1, 5, 2, 6, 3},     // 1: a clockwise quarter turn, 2 wide and 3 high
            {6, 5, 4, 3, 2, 1},     // 2: a half turn
            {3, 6, 2, 5, 1, 4},     // 3: a counterclockwise quarter turn
            {3, 2, 1, 6, 5, 4},     // 4: mirrored left to right
            {4, 5, 6, 1, 2, 3},     // 5: mirrored top to bottom
            {1, 4, 2, 5, 3, 6},     // 6: transposed
            {6, 3, 5, 2, 4, 1},     // 7: transposed about the other diagonal
        };
        // Each transform starts from the pixels encoded above, not from the previous transform;
        // every expected row assumes that.
        for (int t = 1; t <= 7; t++) {
            Game.call("buildTransformed", t);
            BufferedImage image = decoded();
            // Quarter turns and both transposes swap the sides: 2 wide and 3 high.
            int width = t == 1 || t == 3 || t == 6 || t == 7 ? H : W;
            assertEquals("width of transform " + t, width, image.getWidth());
            for (int i = 0; i < 6; i++) {
                assertEquals("transform " + t + " pixel " + i, paletteColor(expected[t][i]),
                        image.getRGB(i % width, i / width));
            }
        }
    }
}
