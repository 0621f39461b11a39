/*
 * Runs the render process as the application starts it, once for the whole class, in a child JVM
 * on the viewer page in ../stubs/viewer. The tests share its state and run in a fixed order:
 * images loaded in one test are read in the next, the saved scene holds every image loaded so far,
 * and refresh clears them. The last test ends the child by closing its incoming port. The
 * in-process CefBrowserRenderer gets its own CEF app in this JVM, separate from the child's.
 */
package com.miremex.graphics3d.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.cef.CefBrowserRenderer;
import com.miremex.cef.CefRenderClient;
import com.miremex.cef.CefRenderException;
import com.miremex.cef.SocketCefRenderClient;
import com.miremex.util.ALServerSubprocess;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The render process as the application starts it: a child JVM on the stand-in viewer page,
 * announcing its port and id, driven through SocketCefRenderClient. Then CefBrowserRenderer in
 * this JVM (one CEF app here, another in the child).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CefRenderProcessTest {
    static final String PAGE = Path.of("../stubs/viewer/index.html").toAbsolutePath().toUri().toString();
    static final String INSTALL_DIR = Path.of("target/jcef").toAbsolutePath().toString();
    /**
     * 24-bit RGB values; pixels read back are masked to 24 bits before comparing.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00;

    @TempDir
    static Path dir;
    static Path png;
    static ServerSocket incoming;
    static Process child;
    static String[] announced;
    static SocketCefRenderClient client;

    static Process start(int incomingPort, String... more) throws Exception {
        // Extra settings are appended as more '|'-separated key=value pairs.
        String properties = String.join("|", CefRenderProcess.MIREMEX_3D_SERVER_INIT_URL + "=" + PAGE,
                CefRenderProcess.MIREMEX_3D_SERVER_INSTALL_DIR + "=" + INSTALL_DIR,
                ALServerSubprocess.MIREMEX_INCOMING_DATA_PORT + "=" + incomingPort, String.join("|", more));
        return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                CefRenderProcess.class.getName(), properties).redirectErrorStream(true).start();
    }

    /** Port and server id from the two announced lines; the rest of the output goes on to ours. */
    static String[] announce(Process process) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String[] result = new String[2];
        // Both prefixes are checked on every line; reading stops once the server id is seen.
        while (result[1] == null) {
            String line = lines.readLine();
            if (line.startsWith(CefRenderProcess.PORT_OUTPUT_LINE))
                result[0] = line.substring(CefRenderProcess.PORT_OUTPUT_LINE.length());
            if (line.startsWith(CefRenderProcess.SERVER_ID_LINE))
                result[1] = line.substring(CefRenderProcess.SERVER_ID_LINE.length());
        }
        // Keeps draining the rest of the output so the child never blocks writing to a full pipe.
        new Thread(() -> lines.lines().forEach(System.out::println)).start();
        return result;
    }

    static void waitSceneReady(CefRenderClient renderer) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        // Polls without sleeping, for up to 90 s.
        while (!renderer.isSceneReady())
            assertTrue(System.currentTimeMillis() < end, "scene never ready");
    }

    static BufferedImage decode(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @BeforeAll
    static void startRenderProcess() throws Exception {
        // A 4x3 image, red except for a blue top-left pixel, so a map that changes only red shows
        // which pixels it touched.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 3; y++)
                image.setRGB(x, y, x == 0 && y == 0 ? BLUE : RED);
        png = dir.resolve("image.png");
        ImageIO.write(image, "png", png.toFile());
        // Held open while the child runs; the child is expected to end once this port is gone.
        incoming = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        child = start(incoming.getLocalPort());
        announced = announce(child);
        // Throws unless the announced id is a UUID, failing the whole class.
        UUID.fromString(announced[1]);
        client = new SocketCefRenderClient(Integer.parseInt(announced[0]), announced[1]);
    }

    @AfterAll
    static void stopRenderProcess() throws Exception {
        incoming.close();
        child.destroy();
    }

    @Test
    @Order(1)
    void sceneBecomesReadyOnceThePageHasRendered() throws Exception {
        waitSceneReady(client);
    }

    @Test
    @Order(2)
    void loadsAndRecoloursAnImage() throws Exception {
        // The map turns red into green and leaves blue alone; the size must stay 4x3.
        assertTrue(client.loadImage(png.toString(), "tex", 2, 0.5, "{\"#ff0000\": \"#00ff00\"}"));
        BufferedImage image = decode(client.getImage("tex"));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(GREEN, image.getRGB(2, 1) & 0xffffff);
        assertEquals(BLUE, image.getRGB(0, 0) & 0xffffff);
        // A missing file must return false rather than throw.
        assertFalse(client.loadImage(dir.resolve("missing.png").toString(), "missing", 2, 1, "{}"));
    }

    @Test
    @Order(3)
    void boundsFollowSizeScaleAndAxisForAnyKey() throws Exception {
        // Worked bounds: axis 2 at scale 0.5 gives 4*0.5 = 2 along x and 3*0.5 = 1.5 along y, flat
        // in z.
        assertEquals("{\"min\":[0,0,0],\"max\":[2,1.5,0]}", client.getBounds("tex"));
        assertTrue(client.loadImage(png.toString(), "my key/2", 0, 2, "{}"));
        // Axis 0 at scale 2 is flat in x, with 4*2 = 8 along y and 3*2 = 6 along z; spaces and a
        // slash in the key still work.
        assertEquals("{\"min\":[0,0,0],\"max\":[0,8,6]}", client.getBounds("my key/2"));
        assertEquals(RED, decode(client.getImage("my key/2")).getRGB(2, 1) & 0xffffff);
    }

    @Test
    @Order(4)
    void savesASceneOfMoreThanTenChunks() throws Exception {
        // Each key is over 64 KiB and the OBJ repeats it, so the file must exceed ten chunks of
        // 65536 bytes.
        for (int i = 0; i < 11; i++)
            assertTrue(client.loadImage(png.toString(), "k" + i + "x".repeat(65536), 1, 1, "{}"));
        client.renderScene();
        Path obj = dir.resolve("scene.obj");
        while (!client.trySaveObjFile(obj.toString()))
            Thread.sleep(200);
        assertTrue(Files.size(obj) > 10 * 65536);
        List<String> lines = Files.readAllLines(obj);
        // Each image becomes six lines: a name, four corners and one face.
        assertEquals(List.of("o tex", "v 0 0 0", "v 2 0 0", "v 2 1.5 0", "v 0 1.5 0", "f 1 2 3 4"), lines.subList(0, 6));
        assertEquals(List.of("v 0 0 0", "v 4 0 0", "v 4 0 3", "v 0 0 3", "f 49 50 51 52"), lines.subList(73, 78));
        // 13 images in all (tex, my key/2, k0 to k10) give 78 lines; the face of the last one
        // starts at vertex 49 after 12*4 = 48 earlier vertices.
        assertEquals(78, lines.size());
    }

    @Test
    @Order(5)
    void aWrongServerIdGetsNoReply() throws Exception {
        // Right port, wrong id: isSceneReady must say false and requests must throw; a malformed
        // id must fail the same way.
        var stranger = new SocketCefRenderClient(Integer.parseInt(announced[0]), UUID.randomUUID().toString());
        assertFalse(stranger.isSceneReady());
        assertThrows(CefRenderException.class, () -> stranger.getImage("tex"));
        assertThrows(CefRenderException.class, () -> new SocketCefRenderClient(Integer.parseInt(announced[0]), "x").getImage("tex"));
        // The real client must still be answered after the rejected requests.
        assertTrue(client.isSceneReady());
    }

    @Test
    @Order(6)
    void refreshReloadsThePage() throws Exception {
        client.refresh();
        waitSceneReady(client);
        // After the reload, the images loaded before are gone: empty bounds and an empty image.
        assertEquals("", client.getBounds("tex"));
        assertArrayEquals(new byte[0], client.getImage("tex"));
    }

    @Test
    @Order(7)
    void rendererWorksInProcessAndSwitchesPages() throws Exception {
        CefBrowserRenderer renderer = new CefBrowserRenderer(INSTALL_DIR, PAGE);
        waitSceneReady(renderer);
        assertTrue(renderer.loadImage(png.toString(), "tex", 1, 1, "{}"));
        assertEquals("{\"min\":[0,0,0],\"max\":[4,0,3]}", renderer.getBounds("tex"));
        // Opening another page drops the images loaded on the first one.
        renderer.openUrl("data:text/html,<title>other</title>");
        assertEquals("", renderer.getBounds("tex"));
        renderer.close();
    }

    @Test
    @Order(8)
    void endsOnceTheApplicationIsGoneUnlessTheCheckIsOff() throws Exception {
        Process unchecked;
        long started = System.currentTimeMillis();
        // The second child's incoming port is closed as soon as it has announced itself, but its
        // check is turned off.
        try (ServerSocket other = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            unchecked = start(other.getLocalPort(), ALServerSubprocess.MIREMEX_BACKEND_CHECK_PORT + "=false");
            announce(unchecked);
        }
        incoming.close();
        // The shared child must exit with status 0 within 15 s of its incoming port closing.
        assertTrue(child.waitFor(15, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        // Past its next check, 10 s after the start, the child with the check off still runs.
        assertFalse(unchecked.waitFor(started + 12_000 - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
        unchecked.destroy();
    }
}
