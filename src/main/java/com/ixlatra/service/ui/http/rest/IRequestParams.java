/*
 * Typed access to request parameters. getLong and getString may throw RequestParamException, while
 * the Optional variants return a Long or String instead.
 */
package com.ixlatra.service.ui.http.rest;

public interface IRequestParams {

    public abstract long getLong(String name) throws RequestParamException;

    public abstract String getString(String name) throws RequestParamException;

    public abstract Long getLongOptional(String name);

    public abstract String getStringOptional(String name);
}
