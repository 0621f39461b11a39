/*
 * Lists the page operations a render backend offers: loading, capturing and measuring images,
 * reloading, and exporting a scene to an OBJ file.
 */
package com.miremex.cef;

public interface CefRenderClient {
    boolean loadImage(String filePath, String key, int axis, double scale, String mappingJson) throws CefRenderException;
    byte[] getImage(String key) throws CefRenderException;
    String getBounds(String key) throws CefRenderException;
    void refresh() throws CefRenderException;
    boolean trySaveObjFile(String path) throws CefRenderException;
    void renderScene() throws CefRenderException;
    boolean isSceneReady() throws CefRenderException;
}
