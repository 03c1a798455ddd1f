/*
 * Tells the client which folder paths in a list exist and can be written to. post reads a JSON
 * body of the form {paths: [...]} and runs testFolderAccessible on each entry. It returns a map
 * from each path to its result. The checks run one after another on the request thread, one check
 * per path.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PathWritableRestHandler extends ARestHandler {

    private static final long serialVersionUID = -1005455855131137277L;

    private static final Logger log = LoggerFactory.getLogger(PathWritableRestHandler.class);

    private final Gson gson;

    public PathWritableRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {

        PathWritableRequest req = gson.fromJson(params.getRawJson(), PathWritableRequest.class);

        // Keyed by the path string, so a path listed twice yields one entry, and HashMap gives no
        // guarantee about output order.
        Map<String, Boolean> folderStates = new HashMap<String, Boolean>();

        for (String folder : req.paths) {
            boolean accessible = testFolderAccessible(folder);
            folderStates.put(folder, accessible);
        }

        final PathWritableResponse response = new PathWritableResponse();
        response.paths = folderStates;
        final String body = gson.toJson(response, PathWritableResponse.class);
        return new HttpResponse(body);
    }

    /**
     * Returns false for a path without a value, for a path that does not exist, or for any failure
     * of the write test; only a completed test returns true.
     */
    private static boolean testFolderAccessible(String folder) {
        if (!LangUtils.hasValue(folder)) {
            return false;
        } else {
            final File f = new File(folder);
            if (!f.exists()) {
                log.debug("Folder doesn't exist, folder={}", f);
                // Folder doesn't exists.
                return false;
            }

            try {
                // WriteAccessTest reports failure by throwing, so reaching the return means success.
                final WriteAccessTest writeTest = new WriteAccessTest(f.getAbsolutePath());
                writeTest.performTest();
                return true;
            } catch (Throwable e) {
                // Ensure that no possible exception leaks out beyond this method.
                log.debug("Unable to write to folder={}", f);
                // Failed with exception.
                return false;
            }
        }
    }

    /**
     * Gson fills paths by field name from the request JSON; a body without that key leaves the
     * list null.
     */
    private static final class PathWritableRequest {
        List<String> paths;
    }

    private static final class PathWritableResponse extends ARestResponse {
        Map<String, Boolean> paths;
    }

}
