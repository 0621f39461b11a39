/*
 * Opens a CEF page in a resizable Swing window that follows the page's title, icon and fullscreen
 * state. main builds the browser, puts its component in a frame and adds handlers to the client. A
 * load handler injects a script that reports fullscreen changes through cefQuery, and the message
 * router resizes the frame to match. Closing the frame disposes the CEF app.
 */
package com.miremex.cef;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.UnsupportedPlatformException;
import me.friwi.jcefmaven.impl.progress.ConsoleProgressHandler;

import net.sf.image4j.codec.ico.ICODecoder;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefBrowserFactory;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefRequestContext;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public class Main {
    private static JFrame frame;
    private static Rectangle savedBounds;
    private static CefClient cefClient;

    /**
     * args[0] is the start URL and args[1] the install directory. Every argument from index 1 on,
     * including the install directory, is also passed to JCEF. The app and client are built only
     * while CEF is still uninitialized; later calls reuse the stored client.
     */
    public static CefBrowser createBrowserComponent(String[] args) throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
        if(CefApp.getState() == CefApp.CefAppState.NONE) {
            CefAppBuilder builder = new CefAppBuilder();
            for (int i = 1; i < args.length; i++)
                builder.addJcefArgs(args[i]);
            builder.addJcefArgs("--force-app-mode");
            builder.setInstallDir(new File(args[1]));
            builder.setProgressHandler(new ConsoleProgressHandler());
            builder.getCefSettings().windowless_rendering_enabled = false;
            builder.setAppHandler(new MavenCefAppHandlerAdapter() {
            });
            CefApp app = builder.build();
            cefClient = app.createClient();
        }
        // The third argument makes this a windowed browser that draws into its own component.
        return CefBrowserFactory.create(cefClient,args[0], false, false, CefRequestContext.getGlobalContext());
    }

    public static void main(String[] args) {
        try {
            CefBrowser browser = createBrowserComponent(args);

            Component browserComponent = browser.getUIComponent();
            CefClient cefClient = browser.getClient();

            frame = new JFrame();

            frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            frame.setSize(500, 500);
            frame.setResizable(true);
            frame.setLocationRelativeTo( null );

            frame.getContentPane().add( browserComponent );

            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // The frame is already disposed, so the browser may close without asking it.
                    browser.setCloseAllowed();
                    CefApp.getInstance().dispose();
                    frame.dispose();
                }
            });

            cefClient.addDisplayHandler(new CefDisplayHandlerAdapter(){
                @Override
                public void onTitleChange(CefBrowser browser, String title) {
                    super.onTitleChange(browser, title);
                    frame.setTitle(title);
                }
            });

            cefClient.addKeyboardHandler( new CefKeyboardHandlerAdapter(){
                @Override
                public boolean onKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event) {
                    // Only a key with this native code pressed outside an editable field makes the
                    // page leave fullscreen.
                    if( !event.focus_on_editable_field && event.native_key_code == -1073676287){
                        browser.executeJavaScript("document.exitFullscreen()", browser.getURL(), 0);
                    }
                    return super.onKeyEvent(browser, event);
                }
            });
            cefClient.addLoadHandler(new CefLoadHandlerAdapter(){
                @Override
                public void onLoadEnd(CefBrowser b, CefFrame f, int httpStatusCode) {
                    try {
                        // Registers a fullscreenchange listener that reports each change back
                        // through cefQuery as fullscreen_on or fullscreen_off, whether or not the
                        // site has an icon.
                        String check = "function fs_callback() { if(document.fullscreenElement){cefQuery( { request: 'fullscreen_on' });}else{cefQuery( { request: 'fullscreen_off' });} }";
                        String js = check + "\r\n document.addEventListener('fullscreenchange', fs_callback, false);";
                        browser.executeJavaScript(js, browser.getURL(), 0);
                        URL url = new URL(f.getURL());
                        String favIconUrl = String.format(
                                "%s://%s:%s/favicon.ico",
                                url.getProtocol(),
                                url.getHost(),
                                url.getPort()
                        );
                        try (InputStream icon = new URL(favIconUrl).openStream()) {
                            // The first image in the ICO file becomes the window icon; if the
                            // fetch or decode fails, the error is printed and the icon stays
                            // unchanged.
                            frame.setIconImage(ICODecoder.read(icon).get(0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            cefClient.addMessageRouter(CefMessageRouter.create(new CefMessageRouterHandlerAdapter(){
                @Override
                public boolean onQuery(CefBrowser b, CefFrame f, long queryId, String request, boolean persistent, CefQueryCallback callback) {
                    switch (request) {
                        case "fullscreen_on" -> {
                            // Saves the windowed bounds so that leaving fullscreen can restore
                            // them.
                            savedBounds = frame.getBounds();
                            frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(frame);
                        }
                        case "fullscreen_off" -> {
                            // Restores the frame only if it is still this device's fullscreen
                            // window, so a repeated fullscreen_off does nothing.
                            if (frame.getGraphicsConfiguration().getDevice().getFullScreenWindow() == frame) {
                                frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
                                frame.setExtendedState(JFrame.NORMAL);
                                if(savedBounds != null)
                                    frame.setBounds(savedBounds);
                            }
                        }
                        default -> {
                        }
                    }
                    // Other requests fall through unchanged to the default handler.
                    return super.onQuery(b, f, queryId, request, persistent, callback);
                }
            }));
            frame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
