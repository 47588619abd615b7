/*
 * Draws Sprite variants of blocks.png onto a fresh 40x24 mutable image and checks single pixels
 * with Emulator.pixel. A new mutable Image starts white, so WHITE marks pixels the sprite did not
 * cover.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// blocks.png: 16x8，四条 4 像素宽的色块，从左到右 红 绿 蓝 黄
public class SpriteTest {

    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static Image draw(Sprite sprite, int x, int y, int anchor) {
        Image screen = Image.createImage(40, 24);
        sprite.drawAnchored(screen.getGraphics(), x, y, anchor);
        return screen;
    }

    @Test
    public void cachedSpritesShareOneImage() {
        // Removing the key makes the next Sprite load blocks and store it under blocks1.
        Sprite.imageCache.remove("blocks1");
        assertEquals(GREEN, Emulator.pixel(draw(new Sprite("blocks", true), 0, 0, Graphics.TOP | Graphics.LEFT), 4, 0));
        Image cached = (Image) Sprite.imageCache.get("blocks1");
        Image marker = Image.createImage(2, 2);
        // A 2x2 marker shows that a new Sprite takes the cached image: its width is 2 and (4, 0)
        // stays white.
        Sprite.imageCache.put("blocks1", marker);
        Sprite sprite = new Sprite("blocks", true);
        // The real image goes back before asserting, so later tests still get it.
        Sprite.imageCache.put("blocks1", cached);
        assertEquals(2, sprite.width);
        assertEquals(WHITE, Emulator.pixel(draw(sprite, 0, 0, Graphics.TOP | Graphics.LEFT), 4, 0));
    }

    @Test
    public void greyCopyHasGreyPixels() {
        Image screen = draw(new Sprite("blocks", -1), 0, 0, Graphics.TOP | Graphics.LEFT);
        // Each grey equals the mean of the strip's channels: red (255 + 0 + 0) / 3 = 85 = 0x55,
        // yellow (255 + 255 + 0) / 3 = 170 = 0xAA.
        assertEquals(0x555555, Emulator.pixel(screen, 0, 0));
        assertEquals(0x555555, Emulator.pixel(screen, 4, 7));
        assertEquals(0xAAAAAA, Emulator.pixel(screen, 15, 0));
    }

    @Test
    public void mirroredCopyAndFrameDrawTheirPixels() {
        Sprite sheet = new Sprite("blocks");
        Image mirrored = draw(new Sprite(sheet, 1), 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(YELLOW, Emulator.pixel(mirrored, 0, 0));
        assertEquals(RED, Emulator.pixel(mirrored, 15, 7));
        // This 8x8 frame shows the sheet's right half, blue then yellow, and ends at x 8.
        Image frame = draw(new Sprite(sheet, 1, 0, 8, 8), 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(BLUE, Emulator.pixel(frame, 0, 0));
        assertEquals(YELLOW, Emulator.pixel(frame, 7, 7));
        assertEquals(WHITE, Emulator.pixel(frame, 8, 0));
    }

    @Test
    public void setAnchorCentresAndFlipsVertically() {
        Sprite sprite = new Sprite("blocks");
        sprite.setAnchor(Graphics.HCENTER | Graphics.VCENTER, 40, 20);
        assertEquals(12, sprite.offsetX);
        assertEquals(6, sprite.offsetY);
        Sprite flipped = new Sprite(new Sprite("blocks"), 2);
        flipped.setAnchor(Graphics.TOP | Graphics.LEFT, 40, 20);
        assertEquals(0, flipped.offsetX);
        // Flipped with 2, a TOP anchor gives offsetY 20 - 8 = 12, which puts the image against the
        // bottom edge.
        assertEquals(12, flipped.offsetY);
    }

    @Test
    public void movedSpriteDrawsAnchoredRightBottom() {
        Sprite sprite = new Sprite("blocks");
        sprite.move(3, 2);
        Image screen = draw(sprite, 30, 20, Graphics.RIGHT | Graphics.BOTTOM);
        // Unmoved, a RIGHT|BOTTOM anchor at (30, 20) covers x 14..29 and y 12..19; move(3, 2)
        // shifts that to x 17..32 and y 14..21, the edges checked here.
        assertEquals(RED, Emulator.pixel(screen, 17, 14));
        assertEquals(WHITE, Emulator.pixel(screen, 16, 14));
        assertEquals(YELLOW, Emulator.pixel(screen, 32, 21));
        assertEquals(WHITE, Emulator.pixel(screen, 33, 21));
    }
}
