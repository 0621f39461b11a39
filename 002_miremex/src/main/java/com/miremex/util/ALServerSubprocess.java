/*
 * Runs a handler for as long as a watched MireMex process seems alive. run parses the properties,
 * removes the two watch settings into fields, and starts the handler with the properties that
 * remain. It then polls every ten seconds until the incoming port can be bound, and finally stops
 * the handler and exits the JVM. setupLocalProp must fill the port and check fields before the
 * polling loop reads them.
 */
package com.miremex.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ServerSocketFactory;

public class ALServerSubprocess {
    private static final int DEFAULT_MIREMEX_INCOMING_PORT = 8502;
    private static final boolean DEFAULT_MIREMEX_BACKEND_CHECK = true;
    public static final String MIREMEX_INCOMING_DATA_PORT = "MireMex.IncomingDataPort";
    public static final String MIREMEX_BACKEND_CHECK_PORT = "MireMex.BackendCheckPort";
    /**
     * A value of 0 means unset; getALIncomingPort then substitutes 8502.
     */
    private int miremexPort = 0;
    private boolean checkBackend = true;
    private static final long TIMEOUT = 10000;
    private final ALServerSubprocessHandler handler;

    public  interface  ALServerSubprocessHandler {
        void start(Properties properties);
        void stop();
    }

    public ALServerSubprocess(ALServerSubprocessHandler handler) {
        this.handler = handler;
    }

    public void run(String propertiesString) {
        Properties prop = loadProperties(propertiesString);
        setupLocalProp(prop);
        // start must return before polling begins.
        handler.start(prop);
        try {
            while (isMireMexRunning()) {
                try {
                    // An interrupt only cuts the current wait short; polling continues.
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException ignored){
                }
            }
        } finally {
            // This runs whenever the loop ends, so the handler is always stopped before the exit
            // with status 0.
            handler.stop();
            System.exit(0);
        }
    }

    private int getALIncomingPort() {
        if (miremexPort == 0) {
            miremexPort = DEFAULT_MIREMEX_INCOMING_PORT;
        }
        return miremexPort;
    }

    private void setupLocalProp(Properties prop) {
        Object port = prop.get(MIREMEX_INCOMING_DATA_PORT);
        if (port != null) {
            try {
                // For example, "9000" gives port 9000, while "abc" falls back to 8502.
                miremexPort = Integer.parseInt((String)port);
            } catch (ClassCastException | NumberFormatException e) {
                miremexPort = DEFAULT_MIREMEX_INCOMING_PORT;
            }
        } else {
            miremexPort = DEFAULT_MIREMEX_INCOMING_PORT;
        }
        Object backendCheck = prop.get(MIREMEX_BACKEND_CHECK_PORT);
        if (backendCheck != null) {
            try {
                // Any text other than "true" in some letter case turns the check off, so "yes"
                // makes the loop poll forever.
                checkBackend = Boolean.parseBoolean((String)backendCheck);
            } catch (ClassCastException e) {
                checkBackend = DEFAULT_MIREMEX_BACKEND_CHECK;
            }
        }
        // Removing these keys means the handler never sees them.
        prop.remove(MIREMEX_INCOMING_DATA_PORT);
        prop.remove(MIREMEX_BACKEND_CHECK_PORT);
    }

    private Properties loadProperties(String propertiesString) {
        Properties prop = new Properties();
        try {
            // Each '|' becomes a line break, so "a=1|b=2" gives two properties; a '|' inside a
            // value also splits it.
            prop.load(new StringReader(propertiesString.replaceAll("\\|", "\n")));
        } catch (IOException ignored) {
        }
        return prop;
    }

    /**
     * MireMex is taken to be running while its incoming port is occupied. If binding succeeds,
     * the port is free and the owner is gone. With the check disabled, this always reports
     * running.
     */
    private boolean isMireMexRunning() {
        if (checkBackend) {
            ServerSocket serverSocket;
            try {
                // A successful bind shows the port is free, and the socket is closed at once so
                // the port is not held.
                serverSocket = ServerSocketFactory.getDefault().createServerSocket(getALIncomingPort());
                serverSocket.close();
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        else
            return true;
    }
}
