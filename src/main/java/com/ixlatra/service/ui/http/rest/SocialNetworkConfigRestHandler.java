package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.SocialNetworkConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;

public class SocialNetworkConfigRestHandler extends ARestHandler {

	private static final long serialVersionUID = 2010679278583760217L;

	private final Gson gson;

    public SocialNetworkConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        // Exclude fields that we don't want to allow through the API.
		jsonBuilder.excludeFields(new String[] {
				"publish",
		});

        // Build our Gson instance.
		gson = jsonBuilder.create();
    }

	@Override
	public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
		// Serialize the SocialNetworkConfig object directly, keeping the top-level attributes
		SocialNetworkConfig socialNetwork = getConfig().socialNetwork;
		String json = gson.toJson(socialNetwork);
		return new HttpResponse(json);
	}
}
