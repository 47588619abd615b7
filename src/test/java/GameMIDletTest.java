/*
 * Tests run in name order because they share one midlet and SaveServer's saves: test1 needs no
 * save yet, test2 stores slot 1, and test3 compares against that save. test4 uploads to slot 2 so
 * slot 1 stays as test2 left it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// 按用户的方式按键：1 存档，3 读档，-6 左软键，-7 右软键；存档服务器替身开始时是空的
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, ARROW = 0x3AEF65;
    private static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    /**
     * Reads ArchiveDialog's private int field state by reflection from the current instance.
     */
    private static int state() {
        try {
            Field state = ArchiveDialog.class.getDeclaredField("state");
            state.setAccessible(true);
            return state.getInt(ArchiveDialog.instance);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void openDialog(int keyCode) throws InterruptedException {
        Emulator.key(keyCode);
        Emulator.waitFor(() -> ArchiveDialog.waiting);
    }

    private static void closeDialog(int softKey) throws InterruptedException {
        Emulator.key(softKey);
        Emulator.waitFor(() -> !ArchiveDialog.waiting);
    }

    // 确认后等到结果页，再用左软键关闭
    private static void confirmAndClose(int keyCode) throws InterruptedException {
        openDialog(keyCode);
        // The left soft key confirms the request the dialog shows.
        Emulator.key(LEFT_SOFT);
        Emulator.waitFor(() -> state() == 2);
        closeDialog(LEFT_SOFT);
    }

    private static byte[] offsets() {
        // Encoded like GameMIDlet.run, so it compares with the bytes on the server.
        int x = midlet.sprite.offsetX, y = midlet.sprite.offsetY;
        return new byte[] {(byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
    }

    @Test
    public void test1LoadWithoutSaveFailsAndRightSoftKeyReturns() throws Exception {
        byte[] before = offsets();
        openDialog(Canvas.KEY_NUM3);
        Emulator.key(LEFT_SOFT);
        // With no save stored the download fails, and the dialog reaches state 3.
        Emulator.waitFor(() -> state() == 3);
        // A second left soft press must not close this page; a second later the dialog still
        // waits.
        Emulator.key(LEFT_SOFT);
        Thread.sleep(1000);
        assertTrue(ArchiveDialog.waiting);
        closeDialog(RIGHT_SOFT);
        Thread.sleep(300);
        assertArrayEquals(before, offsets());
    }

    @Test
    public void test2SaveThenLoadPutsSpriteBack() throws Exception {
        byte[] saved = offsets();
        int x = midlet.sprite.offsetX;
        confirmAndClose(Canvas.KEY_NUM1);
        // GameMIDlet.run uploads with "1", which Emulator.saved reads back.
        assertArrayEquals(saved, Emulator.saved("1"));
        Emulator.key(Emulator.canvas().getKeyCode(Canvas.RIGHT));
        assertEquals(x + 4, midlet.sprite.offsetX);
        confirmAndClose(Canvas.KEY_NUM3);
        // Polled because the sprite is set on the dialog's thread after it returns.
        Emulator.waitFor(() -> Arrays.equals(saved, offsets()));
    }

    @Test
    public void test3DecliningSendsNothing() throws Exception {
        Emulator.key(Emulator.canvas().getKeyCode(Canvas.DOWN));
        openDialog(Canvas.KEY_NUM1);
        closeDialog(RIGHT_SOFT);
        // Slot 1 still holds test2's save, which differs from the moved sprite, so nothing was
        // uploaded.
        assertFalse(Arrays.equals(offsets(), Emulator.saved("1")));
    }

    private static int[] paintDialog(int width, int height) {
        Image screen = Image.createImage(width, height);
        ArchiveDialog.instance.paint(screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    @Test
    public void test4LongMessageWrapsAndScrollsToItsEnd() throws Exception {
        Canvas canvas = Emulator.canvas();
        Font font = Font.getDefaultFont();
        int width = canvas.getWidth(), height = canvas.getHeight(), fontHeight = font.getHeight();
        // 比文字区多出三行，与字体无关
        int lineCount = (height - fontHeight - 13) / fontHeight + 3;
        StringBuffer message = new StringBuffer();
        while (font.stringWidth(message.toString()) < lineCount * (width - 15)) {
            message.append("存档");
        }
        new Thread(() -> ArchiveDialog.uploadArchive(midlet, canvas, message.toString(), "demo", 0, "2", "", "",
                false, new byte[1])).start();
        Emulator.waitFor(() -> ArchiveDialog.waiting);
        // 等对话框自己的线程把长消息换行完，免得与它同时计算 lines
        Thread.sleep(300);
        // Indices into the row-major buffer at column width - 7; with width 240, up is 10 * 240 +
        // 233 = 2633.
        int up = 10 * width + width - 7, down = (height - fontHeight - 17) * width + width - 7;
        int[] screen = paintDialog(width, height);
        // At first only the lower arrow shows, since text continues below.
        assertEquals(ARROW, screen[down] & 0xFFFFFF);
        assertFalse(ARROW == (screen[up] & 0xFFFFFF));

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key stays pressed until keyReleased below; after three seconds the lower arrow is
        // gone, the text having reached its end.
        display.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(300);
        assertEquals(ARROW, paintDialog(width, height)[up] & 0xFFFFFF);
        Thread.sleep(3000);
        screen = paintDialog(width, height);
        assertFalse(ARROW == (screen[down] & 0xFFFFFF));
        Thread.sleep(500);
        display.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        // Releasing changes nothing on screen, so scrolling had already stopped.
        assertArrayEquals(screen, paintDialog(width, height));
        closeDialog(RIGHT_SOFT);
    }
}
