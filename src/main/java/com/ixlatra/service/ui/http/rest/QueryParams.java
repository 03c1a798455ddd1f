package com.ixlatra.service.ui.http.rest;

import com.renrilin.utils.LangUtils;

import java.util.Map;

public class QueryParams implements IRequestParams {
    private final Map<String, String[]> queryMap;

    public QueryParams(Map<String, String[]> queryMap) {
        this.queryMap = queryMap;
    }

    /**
     * Returns the required parameter, from the {@link #queryMap}, as a {@link Long}.
     * 
     * @param key
     * @return the long value
     * @throws {@link RequestParamException} when the param was missing or doesn't parse to a long.
     */
    @Override
    public long getLong(String key) throws RequestParamException {
        return get(key, longTransformer).longValue();
    }

    /**
     * Returns the required parameter, from the {@link #queryMap}, as a {@link String}.
     * 
     * @param key
     * @return the string
     * @throws {@link RequestParamException} when the param was missing or null.
     */
    @Override
    public String getString(String key) throws RequestParamException {
        return get(key, stringTransformer);
    }

    private <T> T get(String key, ParamTransformer<T> transformer) throws RequestParamException {
        String[] params = queryMap.get(key);
        if (params == null) {
            throw new RequestParamException("Key not found");
        }

        if (params.length != 1) {
            throw new RequestParamException("Too many values for key");
        }

        return transformer.transform(params[0]);
    }

    /**
     * Returns the optional parameter, from the {@link #queryMap}, as a {@link Long}.
     * 
     * @param key
     * @return the long value or null if the param was missing or doesn't parse to a long.
     */
    @Override
    public Long getLongOptional(String key) {
        try {
            return getLong(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    /**
     * Returns the optional parameter, from the {@link #queryMap}, as a {@link String}.
     * 
     * @param key
     * @return the string or null if the param was missing or null.
     */
    @Override
    public String getStringOptional(String key) {
        try {
            return getString(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    private interface ParamTransformer<T> {
        public T transform(String param) throws RequestParamException;
    }

    private static final ParamTransformer<String> stringTransformer = new ParamTransformer<String>() {
        @Override
        public String transform(String param) throws RequestParamException {
            if (!LangUtils.hasValue(param)) {
                throw new RequestParamException("String query param has no value");
            }

            return param;
        }
    };

    private static final ParamTransformer<Long> longTransformer = new ParamTransformer<Long>() {
        @Override
        public Long transform(String param) throws RequestParamException {
            try {
                return Long.valueOf(param);
            } catch (NumberFormatException nfe) {
                throw new RequestParamException("Invalid format:" + nfe.getMessage());
            }
        }
    };
}
