/*
 * Runs Main as a user would, on pages served over loopback HTTP by a server inside this test.
 * start calls Main.main and returns the last frame in Frame.getFrames, after checking that exactly
 * one frame was added. The tests run in a fixed order because they share one CEF app: the first
 * two each open a window, and the third closes every frame and waits for CEF to terminate. waitFor
 * polls a condition every 100 ms and fails after a minute with a message naming what was awaited.
 */
package com.miremex.cef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.cef.CefApp;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Main as a user starts it, on pages served over loopback HTTP, the frame found among the
 * application's frames. One CEF app in this JVM: every run shares it, until the last one's window
 * is closed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    static final Path VIEWER = Path.of("../stubs/viewer");
    static final String INSTALL_DIR = Path.of("target/jcef").toAbsolutePath().toString();

    /** Serves the stand-in viewer's files, the favicon only when asked, and a page whose title changes. */
    static String serve(boolean favicon) throws Exception {
        // Port 0 picks any free port; the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading '/' to get a path relative to VIEWER.
            String name = exchange.getRequestURI().getPath().substring(1);
            // title.html is built inline, titled "first" and renamed "second" after one second.
            // Other names are read from VIEWER, except that favicon.ico is refused unless favicon
            // is set; anything else gets no body.
            byte[] body = name.equals("title.html")
                    ? "<title>first</title><script>setTimeout(() => document.title = 'second', 1000)</script>".getBytes(StandardCharsets.UTF_8)
                    : Files.exists(VIEWER.resolve(name)) && (favicon || !name.equals("favicon.ico")) ? Files.readAllBytes(VIEWER.resolve(name)) : null;
            // A length of -1 sends the 404 without a body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            // Closing the exchange completes the response.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static Frame start(String url) throws Exception {
        int before = Frame.getFrames().length;
        Main.main(new String[] {url, INSTALL_DIR});
        Frame[] frames = Frame.getFrames();
        // Main must add exactly one frame; anything else means a second window or none.
        assertEquals(before + 1, frames.length);
        return frames[frames.length - 1];
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    void mirrorsTheFullscreenOfASiteWithoutFavicon() throws Exception {
        Frame frame = start(serve(false) + "index.html");
        waitFor(() -> "Viewer".equals(frame.getTitle()), "page title");
        // Gives a favicon time to arrive, so the empty icon list shows that there is none rather
        // than that it was late.
        Thread.sleep(1000);
        assertTrue(frame.getIconImages().isEmpty());
        Rectangle windowed = frame.getBounds();
        Rectangle screen = frame.getGraphicsConfiguration().getBounds();
        // If the window already covered the screen, the fullscreen wait below would pass without
        // any click.
        assertFalse(windowed.equals(screen));
        // The fullscreen button sits at (49, 153) of the page, windowed or fullscreen.
        click(frame.getLocationOnScreen());
        // The same button toggles fullscreen on, then off; the window must come back to its exact
        // earlier bounds.
        waitFor(() -> frame.getBounds().equals(screen), "fullscreen");
        click(frame.getLocationOnScreen());
        waitFor(() -> frame.getBounds().equals(windowed), "windowed again");
    }

    @Test
    @Order(2)
    void showsTheIconOfASiteAndFollowsItsTitle() throws Exception {
        Frame frame = start(serve(true) + "title.html");
        assertTrue(frame.isVisible());
        waitFor(() -> "first".equals(frame.getTitle()), "page title");
        // The icon appears only when the server serves favicon.ico.
        waitFor(() -> !frame.getIconImages().isEmpty(), "icon");
        waitFor(() -> "second".equals(frame.getTitle()), "changed title");
    }

    @Test
    @Order(3)
    void closingTheWindowsDisposesCef() throws Exception {
        // Both runs' windows close at once, as one run's window would.
        EventQueue.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames())
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        });
        // Termination shows that closing the last windows disposed the shared CEF app.
        waitFor(() -> CefApp.getState() == CefApp.CefAppState.TERMINATED, "CEF disposed");
    }

    static void click(Point page) throws Exception {
        Robot robot = new Robot();
        robot.mouseMove(page.x + 49, page.y + 153);
        // Press then release of the left button makes one click at the button.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
