/*
 * start must run before the other helpers, because canvas and key use the MIDletBridge of the
 * started emulator and saved needs server. Later calls return the cached midlet, so every test
 * class shares one emulator and one SaveServer with its stored saves.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import http.HttpRequest;

// 测试用：启动存档服务器替身和无窗口的 MicroEmulator，一次运行 GameMIDlet 供所有测试使用
final class Emulator {

    static String server;
    static GameMIDlet midlet;

    static synchronized GameMIDlet start() throws Exception {
        if (midlet == null) {
            // Port 0 picks a free port, released again so the SaveServer process can bind it.
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/SaveServer.java", "" + port).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            server = "http://127.0.0.1:" + port;
            File jad = File.createTempFile("game", ".jad");
            try (FileWriter writer = new FileWriter(jad)) {
                writer.write("Archive-Server: " + server + "\n");
            }
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && canvas() != null);
            // The server runs in another process, so readiness is checked by connecting until the
            // port accepts.
            waitFor(() -> {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (IOException ex) {
                    return false;
                }
            });
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Canvas canvas() {
        return (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // 像用户一样按下再松开一个键
    static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Gives the key handling, and any thread it starts, time to act.
        Thread.sleep(200);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then checks once more before
        // failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    // 替身服务器上 demo 游戏 saveId 的存档，没有时为 null
    static byte[] saved(String saveId) {
        try {
            String url = server + "/gs/downstore.do?gamecode=demo&saveid=" + saveId;
            return HttpRequest.execute(new HttpRequest(url, "POST", null, new Hashtable()), false, "").getBody();
        } catch (IOException ex) {
            // SaveServer answers 404 for a missing save, which execute turns into an IOException.
            return null;
        }
    }

    // 屏幕上 (x, y) 处的颜色
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so alpha is dropped: 0xFFFF0000 becomes 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }
}
