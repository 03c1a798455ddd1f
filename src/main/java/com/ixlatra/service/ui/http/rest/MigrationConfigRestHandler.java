/*
 * Returns the current migration configuration as JSON on GET, ignoring the id and query
 * parameters. The Gson instance is built once with the publish field excluded, so that field does
 * not appear in the response.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;

public class MigrationConfigRestHandler extends ARestHandler {

    private static final long serialVersionUID = 5849120998310341415L;

    private final Gson gson;

    public MigrationConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields("publish");
        gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        // Reads the config on every call, so later changes show up without recreating the handler.
        MigrationConfig migrationConfig = getConfig().migrationConfig;
        String json = gson.toJson(migrationConfig);
        return new HttpResponse(json);
    }

}
