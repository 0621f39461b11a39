/*
 * Implements the render client over a loopback TCP socket. Each call opens a new connection to the
 * given port, writes the server id, the command name and each parameter as separate lines, and
 * then reads one reply line. Boolean results are parsed from that reply, image data is
 * Base64-decoded from it, and bounds come back as the raw string. loadImage turns any failure into
 * false, while every other method prints the stack trace and wraps the failure in
 * CefRenderException.
 */
package com.miremex.cef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Base64;

import javax.net.SocketFactory;

public class SocketCefRenderClient implements CefRenderClient {

    private final int port;
    /**
     * Written as the first line of every request, ahead of the command name.
     */
    private final String serverId;

    public SocketCefRenderClient(int port, String serverId) {
        this.port = port;
        this.serverId = serverId;
    }

    @Override
    public boolean loadImage(String filePath, String key, int axis, double scale, String colorMapping) {
        try {
            // Numbers are sent as decimal text, so axis 2 and scale 0.5 become the lines "2" and
            // "0.5"; a null colorMapping is written as the text "null".
            String result = sendCommand("loadImage", filePath, key, Integer.toString(axis),
                Double.toString(scale), colorMapping);
            // Only a reply of "true" in any letter case gives true; "yes" or a null reply from a
            // closed stream gives false.
            return Boolean.parseBoolean(result);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }

    @Override
    public byte[] getImage(String key) throws CefRenderException {
        try {
            String result = sendCommand("getImage", key);
            // A null reply makes decode throw NullPointerException, and malformed text makes it
            // throw IllegalArgumentException; both are caught below and wrapped.
            return Base64.getDecoder().decode(result);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable to get image data", e);
        }
    }

    @Override
    public String getBounds(String key) throws CefRenderException {
        try {
            // Returns null if the connection ends before any line arrives.
            return sendCommand("getBounds", key);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable to get image bounds", e);
        }
    }

    @Override
    public void refresh() throws CefRenderException {
        try {
            // The reply line is discarded, but the call still blocks until a line arrives or the
            // stream ends.
            sendCommand("refresh");
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable to refresh render page", e);
        }
    }

    @Override
    public void renderScene() throws CefRenderException {
        try {
            sendCommand("renderScene");
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable to render scene", e);
        }
    }

    @Override
    public boolean trySaveObjFile(String path) throws CefRenderException {
        try {
            String result = sendCommand("trySaveObjFile", path);
            return Boolean.parseBoolean(result);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable to save obj file", e);
        }
    }

    @Override
    public boolean isSceneReady() throws CefRenderException {
        try {
            String result = sendCommand("isSceneReady");
            return Boolean.parseBoolean(result);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new CefRenderException("Unable check scene is ready", e);
        }
    }

    /**
     * Each parameter occupies one line, so a parameter containing a line break would be written as
     * two lines.
     */
    private String sendCommand(String command, String...params) throws IOException {
        try (Socket socket = SocketFactory.getDefault().createSocket(InetAddress.getLoopbackAddress(), port);
             PrintWriter out = new PrintWriter(socket.getOutputStream())) {
            out.println(serverId);
            out.println(command);
            for (String param : params) {
                out.println(param);
            }
            // The writer does not flush on its own, so without this the request could stay
            // buffered while readLine waits for a reply.
            out.flush();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                // Only the first reply line is used; closing the reader also closes the socket's
                // input stream.
                return in.readLine();
            }
        }
    }
}
