/*
 * HttpHandlerException subtype whose single constructor passes its message straight to the parent.
 */
package com.ixlatra.service.ui.http;

public class MethodNotAllowedException extends HttpHandlerException {
    private static final long serialVersionUID = 20854350006819824L;

    public MethodNotAllowedException(String msg) {
        super(msg);
    }
}
