/*
 * Maps each HTTP verb to one method. get and put take the resource id from the path, post receives
 * the body params together with the servlet request, and delete gets the query string as a map
 * from names to value arrays.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.IHttpHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;

/**
 * Handles REST API calls.
 */
public interface IRestHandler extends IHttpHandler {

    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException;

    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JSONException;

    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JSONException;

    public HttpResponse delete(String id, Map<String, String[]> queryParams) throws HttpHandlerException;

}
