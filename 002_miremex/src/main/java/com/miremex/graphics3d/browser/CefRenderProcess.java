/*
 * Entry point for a child process that hosts a CEF server. It passes args[0], a pipe-separated
 * properties string, to ALServerSubprocess, whose handler builds the server from the
 * install-directory and initial-URL properties. The handler prints the port and server id to
 * stdout with fixed prefixes and flushes them, then runs the dispatch loop on its own thread while
 * the subprocess watches the backend.
 */
package com.miremex.graphics3d.browser;

import com.miremex.cef.CefServer;
import com.miremex.util.ALServerSubprocess;

import java.util.Properties;

public class CefRenderProcess {
    public static final String MIREMEX_3D_SERVER_INIT_URL = "MireMex.3dServerDefaultUrl";
    public static final String MIREMEX_3D_SERVER_INSTALL_DIR = "MireMex.3dServerInstallDir";

    /**
     * The value follows the prefix with no space, as in "LISTEN PORT:" directly followed by the
     * port number.
     */
    public static final String PORT_OUTPUT_LINE = "LISTEN PORT:";
    public static final String SERVER_ID_LINE = "SERVER ID:";

    public static void main(String[] args) throws Exception {

        // run a cef server in a separate thread
        ALServerSubprocess process = new ALServerSubprocess(new ALServerSubprocess.ALServerSubprocessHandler() {

            private CefServer cefServer;

            @Override
            public void start(Properties prop) {
                try {
                    System.out.println("start with props");
                    String initUrl = (String) prop.get(MIREMEX_3D_SERVER_INIT_URL);
                    String installDir = (String) prop.get(MIREMEX_3D_SERVER_INSTALL_DIR);
                    cefServer = new CefServer(installDir, initUrl);
                    System.out.println(PORT_OUTPUT_LINE + cefServer.getPort());
                    System.out.println(SERVER_ID_LINE + cefServer.getServerId());
                    System.out.flush();
                    // The loop runs on a separate thread so that start can return and run can
                    // enter its polling loop.
                    new Thread(cefServer::dispatchLoop).start();
                } catch (Exception e) {
                    // Only the message is printed, and the process ends: without a server the
                    // parent would wait for the port and id lines forever.
                    System.out.println(e.getMessage());
                    System.exit(1);
                }
            }

            @Override
            public void stop() {
                cefServer.stop();
            }
        });
        // A missing first argument ends main with ArrayIndexOutOfBoundsException before anything
        // starts.
        process.run(args[0]);
    }
}
