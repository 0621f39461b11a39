/*
 * A checked exception for render-client failures, with or without a cause.
 */
package com.miremex.cef;

public class CefRenderException extends Exception {
    public CefRenderException(String message) {
        super(message);
    }

    public CefRenderException(String message, Exception ex) {
        super(message, ex);
    }
}
