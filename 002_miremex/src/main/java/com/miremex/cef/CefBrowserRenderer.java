/*
 * Runs one offscreen CEF browser and lets callers drive a page's JavaScript and wait for its
 * answers. Each request runs a script under a string key; the script replies through cefQuery with
 * a prefix, the key and an optional payload, and the router's onQuery stores the payload in
 * results and releases the key's semaphore in waitHandles, which the caller is waiting on. Scene
 * export uses a second prefix whose chunks go into a bounded queue that CefStream drains into a
 * file. The browser is created lazily by the first call that waits for it, and page calls also
 * wait for onLoadEnd.
 */
package com.miremex.cef;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.UnsupportedPlatformException;
import me.friwi.jcefmaven.impl.progress.ConsoleProgressHandler;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefBrowserFactory;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefRequestContext;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public class CefBrowserRenderer implements Closeable, CefRenderClient {
    /**
     * Both prefixes are 13 characters, so onQuery can cut either one off at the same length.
     */
    private final static String messagePrefix = "TO_AL_OUTPUT:";
    private final static String queueMessagePrefix = "TO_BQ_OUTPUT:";

    /**
     * Holds at most 10 scene chunks; when full, onQuery blocks up to OFFER_TIMEOUT_SEC until
     * CefStream takes one.
     */
    private LinkedBlockingQueue<String> blockingQueue = new LinkedBlockingQueue<>(10);

    /**
     * Turns a known number of comma-separated byte-list chunks from blockingQueue into one byte
     * stream, pulling each chunk only when the previous one is used up.
     */
    private class CefStream extends InputStream {
        public final static int POLL_TIMEOUT_SEC = 10;
        public final static int OFFER_TIMEOUT_SEC = 50;
        private final int totalBuffersCount;
        private int currentBufferNumber;
        private byte[] currentBuffer;
        private int bufferOffset;

        public CefStream(int buffersCount) {
            this.totalBuffersCount = buffersCount;
        }
        /**
         * Returns true when unread bytes remain in the current chunk or a new chunk was loaded,
         * and false once totalBuffersCount chunks are consumed. A chunk such as "12, 200,7"
         * becomes three bytes, with 200 stored as -56; a missing chunk after POLL_TIMEOUT_SEC or
         * an interrupt becomes an IOException.
         */
        private boolean checkNextBlock() throws IOException {
            if(currentBuffer != null && bufferOffset < currentBuffer.length) return true;
            if(currentBufferNumber >= totalBuffersCount) return false;
            try {
                var part = blockingQueue.poll(POLL_TIMEOUT_SEC, TimeUnit.SECONDS);
                if(part == null) throw new IOException("Scene part " + currentBufferNumber + " did not arrive");
                var byteStrings = part.split(",");
                currentBuffer = new byte[byteStrings.length];
                for(var i = 0; i < byteStrings.length; i++) {
                    currentBuffer[i] = (byte)(Integer.parseInt(byteStrings[i].trim()));
                }
                currentBufferNumber++;
            } catch (InterruptedException e) {
                throw new IOException("End of parts", e);
            }
            bufferOffset = 0;
            return true;
        }

        @Override
        public int read() throws IOException {
            if(!checkNextBlock()) return -1;
            // The mask turns the signed byte back into 0..255, so -56 reads as 200 and never
            // collides with -1 for end of stream.
            return currentBuffer[bufferOffset++] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Copies across chunk boundaries until len bytes are filled, returning -1 only when the
         * stream ends before any byte was copied.
         */
        @Override
        public int read(byte[] b, int offset, int len) throws IOException {
            if(b.length == 0) return 0;
            var readed = 0;
            while(readed < len) {
                if(!checkNextBlock()) return readed == 0 ? -1 : readed;
                while(bufferOffset < currentBuffer.length && readed < len) {
                    b[offset++] = currentBuffer[bufferOffset];
                    readed++;
                    bufferOffset++;
                }
            }
            return readed;
        }
    }

    /**
     * What the page answered for one key: success is whether the reply came before the wait ran
     * out, and result is the text after the key's comma, or null when the reply had no comma.
     */
    class JsResult {
        public final boolean success;
        public final String result;
        JsResult(boolean success, String result) {
            this.success = success;
            this.result = result;
        }
    }

    public CefBrowserRenderer(String installDir, String initUrl) {
        this.initUrl = initUrl;
        this.installDir = installDir;
    }

    private final int WAIT_TIMEOUT_SEC = 10;
    // Shared with the router's onQuery, which runs on the CEF thread under another lock.
    private final Map<String, String> results = new ConcurrentHashMap<>();
    /**
     * Each key maps to a semaphore with no permits; onQuery releases it when the page answers for
     * that key.
     */
    private final Map<String, Semaphore> waitHandles = new ConcurrentHashMap<>();

    private CefBrowser browser;
    private final String initUrl;
    private final String installDir;

    /**
     * Set once the browser exists; close clears it so the next waiting call runs init again.
     */
    private volatile boolean isInitialized;
    /**
     * Set by onLoadEnd and cleared before each reload or new URL, so waitLoaded holds page calls
     * until the new page is done.
     */
    private volatile boolean isLoaded;

    @Override
    public synchronized boolean loadImage(String filePath, String key, int axis, double scale, String colorMapping) {
        try {
            waitLoaded();
            var callBack = "r => { ";
            if(!"".equals(colorMapping) && !"{}".equals(colorMapping))
                callBack += String.format("applyColorMapping('%s');", escapeJs(colorMapping));
            callBack += String.format("cefQuery({request:'%s%s'}); }",
                    messagePrefix, escapeJs(key));
            String js = String.format("load('%s', '%s', %s, %s, %s );", escapeJs(filePath), escapeJs(key), axis, scale, callBack);
            return invokeJs(key, js).success;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }



    @Override
    public synchronized byte[] getImage(String key) {
        try {
            waitLoaded();
            // The page reply is the key, a comma and a data URL such as
            // "data:image/png;base64,AAAA"; the last comma-separated part is the base64 data.
            var js = String.format("resizeCanvas(%s); cefQuery({request:'%s%s,'+canvas.toDataURL()});",
                    jsKeyExpression(key),
                    messagePrefix,
                    escapeJs(key));
            var result = invokeJs(key, js);
            if(!"".equals(result.result)) {
                var split = result.result.split(",");
                return Base64.getDecoder().decode(split[split.length - 1]);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // An empty array stands for no image, both on an empty reply and on any exception.
        return new byte[0];
    }

    @Override
    public synchronized String getBounds(String key) {
        try {
            waitLoaded();
            // Returns the page's getBounds() result as text, unchanged.
            var js = String.format("cefQuery({request:'%s%s,'+getBounds(%s)});",
                    messagePrefix,
                    escapeJs(key),
                    jsKeyExpression(key));
            var result = invokeJs(key, js);
            return result.result;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return "";
        }
    }

    @Override
    public synchronized boolean isSceneReady() {
        try {
            waitInitialized(WAIT_TIMEOUT_SEC);
            System.out.println("Checking scene state");
            var key = "checkscene";
            // The page's window.isSceneRendered is joined into the reply as text, so only the
            // string "true" counts as ready.
            var js = String.format("cefQuery({request:'%s%s,'+window.isSceneRendered});",
                    messagePrefix,
                    key);
            var result = invokeJs(key, js);
            return (result.success && result.result.equals("true"));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return true;
        }
    }

    @Override
    public synchronized void renderScene() {
        try {
            waitInitialized(WAIT_TIMEOUT_SEC);
            // Chunks left from an earlier export must not be read as part of this one.
            blockingQueue.clear();
            System.out.println("Starting scene render...");
            var key = "render";
            // The first reply under "render" gives the chunk count; for example, 150000 elements
            // give ceil(150000/65536) = 3 chunks. Each chunk then goes out under the queue prefix
            // as "render" plus its index, a comma and the chunk's elements.
            var js = String.format("window.world.getWorld().exportScene().then(r=> {cefQuery({request:'%s%s,'+ Math.ceil(r.obj.length/65536)});" +
                    "for(let i=0;i<Math.ceil(r.obj.length/65536);i++){cefQuery({request:'%s%s'+i+','+r.obj.slice(i*65536, (i+1)*65536)})}" +
                    "});",
                    messagePrefix,
                    key,
                    queueMessagePrefix,
                    key
            );
            startInvokeJs(key, js);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public synchronized boolean trySaveObjFile(String path) {
        try {
            waitInitialized(WAIT_TIMEOUT_SEC);
            var key = "render";
            System.out.println("Try to save rendered scene to " + path);

            var result = tryGetJsResult(key, 1);
            if(result != null) {
                System.out.println("Scene has been rendered");
                if(result.success) {
                    System.out.println("Saving to file...");
                    // The payload of the first "render" reply is the chunk count, such as "3".
                    int counter = Integer.parseInt(result.result);

                    try(var stream = Files.newOutputStream(Path.of(path))) {
                        try (var decodeStream = new CefStream(counter)) {
                            decodeStream.transferTo(stream);
                        }
                        return true;
                    } catch (IOException e) {
                        // A save that breaks off leaves no truncated file behind.
                        Files.deleteIfExists(Path.of(path));
                        throw e;
                    }
                }
                return true;
            }
            System.out.println("Scene has not been rendered yet");
            return false;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return true;
        }
    }

    @Override
    public synchronized void refresh() {
        try {
            this.waitInitialized(WAIT_TIMEOUT_SEC);
            isLoaded = false;
            browser.reload();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The flags are cleared first so no call treats the closed browser as ready.
        isLoaded = false;
        isInitialized = false;
        if (browser != null) {
            // An offscreen browser has no window to ask, so its close is allowed at once. Disposing
            // the app then disposes its client too, and CEF's processes end.
            browser.setCloseAllowed();
            browser.close(true);
            CefApp.getInstance().dispose();
        }
        browser = null;
    }

    public synchronized void openUrl(String path) throws UnsupportedPlatformException, CefInitializationException, IOException, URISyntaxException, InterruptedException {
        // Waits for the current page before clearing isLoaded, so the next waiting call blocks
        // until the new URL has loaded.
        waitLoaded();
        isLoaded = false;
        browser.loadURL(path);
    }

    private String addExceptionHandler(String key, String js) {
        // A script that throws still answers with its key and an empty payload, so the caller gets
        // "" at once instead of waiting out the timeout.
        return String.format("try{%s}catch(err){cefQuery({request:'%s%s,'});}", js, messagePrefix, escapeJs(key));
    }

    private static String escapeJs(String value) {
        var sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static String jsKeyExpression(String key) {
        return key.matches("[A-Za-z0-9_$.]+") ? key : "'" + escapeJs(key) + "'";
    }

    private JsResult invokeJs(String key, String js) throws InterruptedException {
        startInvokeJs(key, js);
        return getJsResult(key, WAIT_TIMEOUT_SEC);
    }

    /**
     * The semaphore is emptied and registered before the script runs, so even an immediate reply
     * finds it and its release is not lost. Reusing a key replaces the earlier semaphore.
     */
    private void startInvokeJs(String key, String js) throws InterruptedException {
        var semaphore = new Semaphore(1);
        semaphore.acquire();
        waitHandles.put(key, semaphore);
        js = addExceptionHandler(key, js);
        browser.executeJavaScript(js, browser.getURL(), 0);
    }

    /**
     * Removes the handle and the stored result whether or not the wait succeeded, so a timed-out
     * key leaves no stale state behind. On a timeout, success is false and the result is null
     * unless a reply came in just after the wait ended.
     */
    private JsResult getJsResult(String key, int timeoutSeconds) throws InterruptedException {
        var semaphore = waitHandles.get(key);
        var success = semaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS);
        waitHandles.remove(key);
        var result = results.get(key);
        results.remove(key);
        return new JsResult(success, result);
    }

    /**
     * Unlike getJsResult, it keeps the handle on a timeout and returns null, so the same key can
     * be polled again.
     */
    private JsResult tryGetJsResult(String key, int timeoutSeconds) throws InterruptedException {
        var semaphore = waitHandles.get(key);
        var success = semaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS);
        if(success) {
            waitHandles.remove(key);
            var result = results.get(key);
            results.remove(key);
            return new JsResult(true, result);
        }
        return null;
    }

    private void waitLoaded() throws UnsupportedPlatformException, CefInitializationException, IOException, URISyntaxException, InterruptedException {
        waitLoaded(WAIT_TIMEOUT_SEC, WAIT_TIMEOUT_SEC);
    }

    /**
     * After initialization, checks isLoaded every loadTimeoutSec*100 ms, so 1000 ms for 10, with
     * no upper limit on the wait.
     */
    private synchronized void waitLoaded(int initTimeoutSec, int loadTimeoutSec) throws InterruptedException, UnsupportedPlatformException, CefInitializationException, IOException, URISyntaxException {
        waitInitialized(initTimeoutSec);
        while(!isLoaded) {
            Thread.sleep(loadTimeoutSec * 100L);
        }
    }

    /**
     * init runs on the calling thread and sets isInitialized before it returns, so the loop only
     * sleeps if init returned without setting it.
     */
    private synchronized void waitInitialized(int timeoutSec) throws InterruptedException, UnsupportedPlatformException, CefInitializationException, IOException, URISyntaxException {
        if(!isInitialized)
            init();
        while(!isInitialized)
        {
            Thread.sleep(timeoutSec * 100L);
        }
    }

    private void createBrowser() throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
        CefAppBuilder builder = new CefAppBuilder();
        // Lets a page loaded from a file URL fetch other file URLs.
        builder.addJcefArgs("--allow-file-access-from-files");
        builder.setInstallDir(new File(installDir));
        builder.setProgressHandler(new ConsoleProgressHandler());
        // The page renders offscreen, with no window.
        builder.getCefSettings().windowless_rendering_enabled = true;
        builder.setAppHandler(new MavenCefAppHandlerAdapter(){});
        CefApp app = builder.build();

        CefClient cefClient = app.createClient();
        cefClient.addLoadHandler(new CefLoadHandlerAdapter(){
            @Override
            public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                super.onLoadEnd(browser, frame, httpStatusCode);
                // Runs for every frame's load end, including subframes.
                isLoaded = true;
            }
        });
        cefClient.addMessageRouter(CefMessageRouter.create(new CefMessageRouterHandlerAdapter(){
            @Override
            public synchronized boolean onQuery(CefBrowser b, CefFrame f, long queryId, String request, boolean persistent, CefQueryCallback callback) {
                // both prefixes have the same length
                var prefix = request.substring(0, messagePrefix.length());
                request = request.substring(messagePrefix.length());
                // The limit of 2 keeps commas in the payload, for example in a data URL, inside
                // split[1].
                var split = request.split(",", 2 );
                String key = split[0];
                if(prefix.equals(messagePrefix)) {
                    if (split.length > 1) {
                        String result = split[1];
                        results.put(key, result);
                    }
                    var semaphore = waitHandles.get(key);
                    if (semaphore != null) {
                        semaphore.release();
                    }
                }
                else {
                    try {
                        // Queue messages carry the chunk index in the key, such as "render2", and
                        // the comma-separated bytes in split[1].
                        if(!blockingQueue.offer(split[1], CefStream.OFFER_TIMEOUT_SEC, TimeUnit.SECONDS))
                            throw new IOException("Scene part " + key + " dropped");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.onQuery(b, f, queryId, request, persistent, callback);
            }
        }));
        cefClient.addDisplayHandler(new CefDisplayHandlerAdapter(){
        });
        // The third argument makes the browser offscreen and the fourth makes it non-transparent.
        browser = CefBrowserFactory.create(cefClient, initUrl, true, false, CefRequestContext.getGlobalContext());
        // An offscreen browser is never shown as a component, so it is created here explicitly.
        browser.createImmediately();
        isInitialized = true;
    }

    private synchronized void init() throws IOException, UnsupportedPlatformException, CefInitializationException, InterruptedException {
        createBrowser();
    }
}
