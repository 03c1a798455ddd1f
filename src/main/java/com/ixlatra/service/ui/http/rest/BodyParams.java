/*
 * Wraps a raw JSON request body and reads its top-level keys on demand. Parsing is deferred
 * through two chained LazyParams: the element parses the text, and the object casts that element.
 * So the text is parsed the first time a keyed getter or tree accessor needs it. Typed getters
 * turn JSON format errors into RequestParamException, and their optional forms return null on any
 * such error. getRawJson and getAsClass work from the original string and do not touch the lazy
 * tree.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.util.LazyParam;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class BodyParams implements IRequestParams {
    private LazyParam<JsonElement> rootElement;
    private LazyParam<JsonObject> rootObject;
    private final String rawJson;
    private final Gson gson;

    public BodyParams(final String rawJson) {
        this.rawJson = rawJson;
        this.gson = new GsonBuilder().create();
        this.rootElement = new LazyParam<JsonElement>() {
            @Override
            protected JsonElement load() {
                return new JsonParser().parse(rawJson);
            }
        };
        // The object depends on the element, so calling getRootObject first also triggers parsing
        // of the text.
        this.rootObject = new LazyParam<JsonObject>() {
            @Override
            protected JsonObject load() {
                // A root that is not an object, such as an array, makes getAsJsonObject throw
                // IllegalStateException. The keyed getters catch that exception.
                return rootElement.get().getAsJsonObject();
            }
        };
    }

    @Override
    public long getLong(String key) throws RequestParamException {
        try {
            // A JSON string like "12" also converts to 12. A value like "abc" throws
            // NumberFormatException, which is mapped to RequestParamException.
            return get(key).getAsLong();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException | NumberFormatException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    @Override
    public String getString(String key) throws RequestParamException {
        try {
            return get(key).getAsString();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    /**
     * Shared lookup for every keyed getter. An empty key and a missing key each raise their own
     * RequestParamException, and malformed text fails here on first use.
     */
    private JsonElement get(String key) throws RequestParamException {
        if (!LangUtils.hasValue(key)) {
            throw new RequestParamException("Null/Empty key");
        }

        final JsonElement element = rootObject.get().get(key);
        if (element == null) {
            throw new RequestParamException("Missing key '" + key + "'");
        }
        return element;
    }

    public Boolean getBoolean(String key) throws RequestParamException {
        try {
            return get(key).getAsBoolean();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException e) {
            throw new RequestParamException("Invalid field format");
        }

    }

    /**
     * Any RequestParamException becomes null, so a missing key and a wrongly typed value look the
     * same to the caller.
     */
    public Boolean getBooleanOptional(String key) {
        try {
            return getBoolean(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    @Override
    public Long getLongOptional(String key) {
        try {
            return getLong(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    @Override
    public String getStringOptional(String key) {
        try {
            String result = getString(key);
            // An empty string value is returned as null, just like a missing key.
            return LangUtils.hasValue(result) ? result : null;
        } catch (RequestParamException e) {
            return null;
        }
    }

    public <T> T getAsClass(Class<T> clazz) throws RequestParamException {
        try {
            // Deserializes the whole raw text with a plain GsonBuilder instance, independently of
            // the cached tree.
            return gson.fromJson(rawJson, clazz);
        } catch (JsonSyntaxException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    public String getRawJson() {
        return rawJson;
    }

    public JsonElement getRootElement() {
        return rootElement.get();
    }

    public JsonObject getRootObject() {
        return rootObject.get();
    }
}
