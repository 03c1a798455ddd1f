/*
 * HttpHandlerException subtype with only the implicit no-argument constructor and no message.
 */
package com.ixlatra.service.ui.http;

public class UnauthorizedException extends HttpHandlerException {
    private static final long serialVersionUID = 7893268609729184558L;
}
