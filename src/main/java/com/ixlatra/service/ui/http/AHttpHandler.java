/*
 * Base servlet for JSON REST endpoints. service calls the subclass's getResponse, maps each known
 * exception type to an error code and HTTP status, and writes the result as a UTF-8 JSON body.
 * Subclasses share the CPService and HttpTokenAuthorizer passed in, and call checkAuthorized to
 * turn a failed token check into a 401. They can also use the static helpers to trim a path, read
 * a request body as text, or tell a remote UI session from a local one.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AHttpHandler extends HttpServlet implements IHttpHandler {

    private static final long serialVersionUID = -5056595072242833021L;

    private static final Logger log = LoggerFactory.getLogger(AHttpHandler.class, "HTTP:: ");
    protected final CPService app;
    protected final HttpTokenAuthorizer httpAuthorizer;

    public AHttpHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        this.app = app;
        this.httpAuthorizer = httpAuthorizer;
    }

    public boolean isHttpAuthDisabled() {
        // Read from the UI controller on each call, so a change there applies to the next request.
        return this.app.getUI().isHttpAuthDisabled();
    }

    @Override
    protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        // These defaults hold only until getResponse returns or a catch branch overrides them.
        String responseJSON = "{}";
        int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

        final SimpleResponseMessage errorResponse = new SimpleResponseMessage();
        // HttpApplicationException keeps its own error enum but still answers 500.
        // UnauthorizedException gives 401, BadRequestException gives 400 with its own error,
        // MethodNotAllowedException gives 405, and anything else gives 500. The first three are
        // logged at debug, the last two at warn.
        try {
            final HttpResponse response = getResponse(httpRequest);
            responseJSON = response.body;
            statusCode = response.statusCode;
        } catch (HttpApplicationException iee) {
            errorResponse.addError(iee.getError());
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            log.debug("Application error, {}", iee.getError());
        } catch (UnauthorizedException ue) {
            errorResponse.addError(IHttpConstants.Error.UNAUTHORIZED);
            statusCode = HttpServletResponse.SC_UNAUTHORIZED;
            log.debug("Invalid token while handling HTTP-REST request.", ue);
        } catch (BadRequestException bre) {
            errorResponse.addError(bre.getError());
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
            log.debug("Bad request while handling HTTP-REST request.", bre);
        } catch (MethodNotAllowedException mnae) {
            errorResponse.addError(IHttpConstants.Error.METHOD_NOT_ALLOWED);
            statusCode = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            log.warn("Method not allowed while handling HTTP-REST request.", mnae);
        } catch (Throwable t) {
            errorResponse.addError(IHttpConstants.Error.INTERNAL_SERVER_ERROR);
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            log.warn("Internal error while handling HTTP-REST request.", t);
        }

        try {
            // If errorResponse does not report success, its JSON becomes the body in place of any
            // body from getResponse.
            if (!errorResponse.isSuccess()) {
                responseJSON = errorResponse.toJson();
            }

            httpResponse.setStatus(statusCode);

            // An empty body only sets the status; no content type or length is written.
            if (LangUtils.hasValue(responseJSON)) {
                httpResponse.setContentType("application/json; charset=utf-8");
                // Content length is the UTF-8 byte count, not the character count, so a body such
                // as {"a":"é"} of 9 characters is sent as 10 bytes.
                final byte[] responseBytes = Utf8.getBytes(responseJSON);
                httpResponse.setContentLength(responseBytes.length);
                httpResponse.getOutputStream().write(responseBytes);
                httpResponse.getOutputStream().flush();
            } else {
                log.debug("No body sent in HTTP response.");
            }
            log.trace("Sending response - response=\n{}", httpResponse);

            log.debug("DONE - Send and close session");
        } catch (IOException ioe) {
            // A failed write is only logged at debug level.
            log.debug("IOException while sending HTTP response: {}", ioe);
        } catch (Throwable t) {
            // Switching to 500 here only takes effect if the response has not already been
            // committed.
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.warn("Unable to send HTTP response.", t);
        } finally {
            // The output stream is closed whether or not the write succeeded.
            IOUtil.close(httpResponse.getOutputStream());
        }
    }

    /**
     * Use for uri without parameters
     */
    protected static String getHandlerPath(String rawPath) {
        // Strips at most one leading and one trailing slash: "/status/" becomes "status",
        // "//status" becomes "/status", and "/" becomes "" because the trailing check runs on the
        // already emptied string.
        if (!LangUtils.hasValue(rawPath)) {
            return "";
        } else {
            String handlerPath = rawPath;
            if (handlerPath.startsWith("/")) {
                handlerPath = handlerPath.substring(1);
            }

            if (handlerPath.endsWith("/")) {
                handlerPath = handlerPath.substring(0, handlerPath.length() - 1);
            }

            return handlerPath;
        }
    }

    protected static String convertStreamToString(InputStream is) {
        final Scanner scanner = new Scanner(is);
        try {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole stream, and an empty stream yields "". Closing the scanner also closes the
            // stream passed in.
            final Scanner s = scanner.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    // Utility Methods
    /**
    * Returns true if remote UI session or false if local.
    */
    public static boolean isRemoteUISession(HttpServletRequest httpRequest) {
        final String bindAddress = httpRequest.getLocalName();
        // getLocalName is the host name of the interface that accepted the request, and anything
        // that is not a loopback address counts as remote.
        if (!InetAddressUtil.isLoopbackAddress(bindAddress)) {
            log.debug("HTTP: Remote UI session detected by the bindAddress={}", bindAddress);
            return true;
        }

        // getServerPort comes from the Host header when one is sent, while getLocalPort is the
        // port the socket accepted on. A request whose Host names port 8080 but arrives on port
        // 4243 is therefore treated as remote even over loopback.
        if (httpRequest.getServerPort() != httpRequest.getLocalPort()) {
            log.debug("HTTP: Remote UI session detected by the port mismatch (serverPort={}, localPort={})",
                httpRequest.getServerPort(), httpRequest.getLocalPort());
            return true;
        }

        log.trace("HTTP: Local UI session (bindAddress={}, serverPort={}, localPort={})",
            bindAddress, httpRequest.getServerPort(), httpRequest.getLocalPort());

        return false;
    }

    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // The UnauthorizedException thrown here is what service turns into a 401 response.
        if (!this.httpAuthorizer.isAuthorized(request)) {
            throw new UnauthorizedException();
        }
    }
}
