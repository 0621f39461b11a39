/*
 * Drives the render process from the application's side. It holds a loopback socket as the child's
 * incoming data port and starts CefRenderProcess in a new JVM with the same classpath. It reads
 * the child's output until a port and a server id are announced, then loads an image, reads back
 * its bounds and PNG, renders the scene, saves it as OBJ and reloads the page through
 * SocketCefRenderClient.
 */
package com.miremex.example;

import com.miremex.cef.SocketCefRenderClient;
import com.miremex.graphics3d.browser.CefRenderProcess;
import com.miremex.util.ALServerSubprocess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plays the application's part for the render process: holds the incoming data port, starts
 * CefRenderProcess as a child JVM on the stand-in viewer page and drives it. args[0] is an image
 * file, args[1] the folder that receives image.png and scene.obj.
 */
public class CefRenderExample {
    public static void main(String[] args) throws Exception {
        Path out = Files.createDirectories(Path.of(args[1]));
        Process child;
        // Port 0 lets the system pick a free port; the socket is bound to loopback only.
        try (ServerSocket incoming = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // The child takes all its settings as a single argument of key=value pairs joined by
            // '|'.
            String properties = String.join("|",
                    CefRenderProcess.MIREMEX_3D_SERVER_INIT_URL + "=" + Path.of("../stubs/viewer/index.html").toAbsolutePath().toUri(),
                    CefRenderProcess.MIREMEX_3D_SERVER_INSTALL_DIR + "=" + Path.of("target/jcef").toAbsolutePath(),
                    ALServerSubprocess.MIREMEX_INCOMING_DATA_PORT + "=" + incoming.getLocalPort());
            child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                    CefRenderProcess.class.getName(), properties).redirectErrorStream(true).start();
            BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream()));
            int port = 0;
            String serverId = null;
            // Only the server id ends the loop, so the port line is expected before it.
            while (serverId == null) {
                String line = lines.readLine();
                System.out.println(line);
                if (line.startsWith(CefRenderProcess.PORT_OUTPUT_LINE))
                    port = Integer.parseInt(line.substring(CefRenderProcess.PORT_OUTPUT_LINE.length()));
                else if (line.startsWith(CefRenderProcess.SERVER_ID_LINE))
                    serverId = line.substring(CefRenderProcess.SERVER_ID_LINE.length());
            }
            // Keeps draining the child's output so a full pipe never stalls it.
            new Thread(() -> lines.lines().forEach(System.out::println)).start();

            SocketCefRenderClient client = new SocketCefRenderClient(port, serverId);
            while (!client.isSceneReady())
                Thread.sleep(500);
            String image = Path.of(args[0]).toAbsolutePath().toString();
            // As in the tests, 2 and 0.5 lay the image in the x-y plane at half size; "{}"
            // recolours nothing.
            System.out.println("loadImage: " + client.loadImage(image, "image", 2, 0.5, "{}"));
            System.out.println("getBounds: " + client.getBounds("image"));
            Files.write(out.resolve("image.png"), client.getImage("image"));
            client.renderScene();
            // trySaveObjFile returns false until the rendered scene can be saved, so it is retried
            // every 500 ms.
            while (!client.trySaveObjFile(out.resolve("scene.obj").toString()))
                Thread.sleep(500);
            client.refresh();
            System.out.println("Wrote " + out.resolve("image.png") + " and " + out.resolve("scene.obj"));
        }
        // The incoming port is closed: the child sees the application gone and ends by itself.
        System.out.println("Render process exited: " + child.waitFor());
    }
}
