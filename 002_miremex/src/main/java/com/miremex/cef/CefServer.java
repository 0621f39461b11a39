/*
 * Serves a CefBrowserRenderer to other processes over a loopback socket, one request per
 * connection. A client sends lines: this server's UUID, a command name, then that command's
 * arguments one per line. The loop passes them to the renderer and writes a single reply line
 * before closing the connection. Any failure, including a wrong UUID or an unknown command, is
 * printed and counted, and the loop ends after 100 failures.
 */
package com.miremex.cef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.UUID;

public class CefServer {
    private ServerSocket serverSocket;
    private final CefBrowserRenderer browser;
    private final UUID serverId;
    private volatile boolean isStopped;
    public CefServer(String installDir, String initUrl) throws IOException {
        browser = new CefBrowserRenderer(installDir, initUrl);
        // Port 0 binds a free port chosen by the system, which getPort reports; the loopback
        // address keeps the socket off external interfaces.
        serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        // A fresh random id each run; a request must start with it to be served.
        serverId = UUID.randomUUID();
    }
    public int getPort() {
        return serverSocket.getLocalPort();
    }
    public UUID getServerId() { return  serverId; }
    /**
     * Only checked before each accept, so the loop ends after the next connection or failure.
     */
    public void stop() {
        isStopped = true;
    }
    public void dispatchLoop() {
        // Counts every failure since the loop began and never resets, so 100 failures in total end
        // the loop even when successful requests come between them.
        var errorCounter = 100;
        while (true) {
            if(isStopped) break;
            try (Socket clientSocket = serverSocket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                 PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true)) {
                var serverId = in.readLine();
                if(UUID.fromString(serverId).equals(this.serverId)) {
                    var command = in.readLine();
                    switch (command) {
                        // Expects five more lines: file path, key, integer axis, decimal scale and
                        // the color-mapping JSON.
                        case ("loadImage") -> {
                            var filepath = in.readLine();
                            var key = in.readLine();
                            var axis = Integer.parseInt(in.readLine());
                            var scale = Double.parseDouble(in.readLine());
                            var colorMapping = in.readLine();
                            var result = browser.loadImage(filepath, key, axis, scale, colorMapping);
                            out.println(Boolean.toString(result));
                        }
                        case ("getImage") -> {
                            var key = in.readLine();
                            var result = browser.getImage(key);
                            // Image bytes go back as one base64 line; an empty image gives an
                            // empty line.
                            out.println(Base64.getEncoder().encodeToString(result));
                        }
                        case ("getBounds") -> {
                            var key = in.readLine();
                            var result = browser.getBounds(key);
                            out.println(result);
                        }
                        case ("isSceneReady") -> {
                            var result = browser.isSceneReady();
                            out.println(Boolean.toString(result));
                        }
                        case ("trySaveObjFile") -> {
                            var filePath = in.readLine();
                            var result = browser.trySaveObjFile(filePath);
                            out.println(Boolean.toString(result));
                        }
                        case ("renderScene") -> {
                            browser.renderScene();
                            // The empty line only tells the client the command has been handled.
                            out.println("");
                        }
                        case ("refresh") -> {
                            browser.refresh();
                            out.println("");
                        }
                        default -> throw new CefRenderException("Unknown command");
                    }
                }
                else {
                    throw new CefRenderException("Unknown command ");
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                errorCounter--;
                if(errorCounter == 0) break;
            }
        }
        try {
            // The socket is closed only after the loop ends, so no later client can connect.
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
