/*
 * Builds a full-screen canvas, ArchiveDialog's layout and four Sprite variants once, then draws
 * the scene and moves the main sprite four pixels per arrow key. Keys 1 and 3 set action and start
 * run on a new thread, which uploads the sprite's offsets as four bytes or downloads and applies
 * them. While ArchiveDialog.waiting is set, painting and key presses go to the dialog instead of
 * the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// 启动 ArchiveDialog 和 Sprite：方向键移动精灵，1键上传存档，3键下载存档
public final class GameMIDlet extends MIDlet implements Runnable {

    private static final String IMAGE = "blocks";
    private static final String GAME_CODE = "demo";

    private Canvas canvas;
    /**
     * Package-private so tests can read offsetX and offsetY directly.
     */
    Sprite sprite;
    private Sprite grey;
    private Sprite mirrored;
    private Sprite frame;
    private int action;

    protected void startApp() {
        // Only the first start builds anything; a later startApp reuses the same canvas and
        // sprites.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // The size is read after setFullScreenMode so the dialog covers the whole screen; -6
            // and -7 are the keys the tests press as left and right soft keys.
            ArchiveDialog.init(-6, -7, width, height, Font.getDefaultFont());
            sprite = new Sprite(IMAGE, true);
            grey = new Sprite(IMAGE, -1);
            // Both derived sprites copy from sprite, so it must be built first.
            mirrored = new Sprite(sprite, 1);
            frame = new Sprite(sprite, 1, 0, 8, 8);
            // Centres the main sprite, e.g. a 16x8 image on 40x20 gives offsetX (40 - 16) / 2 = 12
            // and offsetY 6.
            sprite.setAnchor(Graphics.HCENTER | Graphics.VCENTER, width, height);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // 存档对话框会一直等到关闭，所以放在自己的线程里
    public void run() {
        if (action == 1) {
            // Each offset is stored big-endian in two bytes, so only its low 16 bits survive:
            // offsetX 300 becomes 0x01, 0x2C.
            byte[] save = { (byte) (sprite.offsetX >> 8), (byte) sprite.offsetX,
                            (byte) (sprite.offsetY >> 8), (byte) sprite.offsetY };
            ArchiveDialog.uploadArchive(this, canvas, "存档", GAME_CODE, 0, "1", "", "", false, save);
        } else {
            byte[] save = ArchiveDialog.downloadArchive(this, canvas, "读档", GAME_CODE, 0, "1", "", "", false);
            if (save != null) {
                // The low byte is masked because 0xC8 would sign-extend to -56 and set the high
                // bits; the short cast keeps negatives, so 0xFF, 0xFC gives -4.
                sprite.offsetX = (short) ((save[0] << 8) | (save[1] & 0xFF));
                sprite.offsetY = (short) ((save[2] << 8) | (save[3] & 0xFF));
            }
        }
        canvas.repaint();
    }

    private final class GameCanvas extends Canvas {

        protected void paint(Graphics g) {
            if (ArchiveDialog.waiting) {
                ArchiveDialog.instance.paint(g);
                return;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            sprite.draw(g, 0, 0);
            grey.draw(g, 4, 4);
            mirrored.drawAnchored(g, getWidth() - 4, 4, Graphics.RIGHT | Graphics.TOP);
            frame.drawAnchored(g, 4, getHeight() - 4, Graphics.LEFT | Graphics.BOTTOM);
        }

        protected void keyPressed(int keyCode) {
            if (ArchiveDialog.waiting) {
                ArchiveDialog.instance.keyPressed(keyCode);
                return;
            }
            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
                // KEY_NUM1 gives 1, and KEY_NUM3 gives 3, which run treats as download.
                action = keyCode - KEY_NUM0;
                // A new thread per request lets this handler return, so later presses still reach
                // the dialog.
                new Thread(GameMIDlet.this).start();
                return;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    sprite.move(0, -4);
                    break;
                case DOWN:
                    sprite.move(0, 4);
                    break;
                case LEFT:
                    sprite.move(-4, 0);
                    break;
                case RIGHT:
                    sprite.move(4, 0);
                    break;
            }
            // Repaints after every game key, including ones matching no direction.
            repaint();
        }

        protected void keyReleased(int keyCode) {
            if (ArchiveDialog.waiting) {
                // Releases matter only while the dialog is open.
                ArchiveDialog.releaseKeys();
            }
        }
    }
}
