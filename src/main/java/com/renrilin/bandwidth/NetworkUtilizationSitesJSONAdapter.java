package com.renrilin.bandwidth;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

/**
 * <p>
 * Static class containing JSON conversion utilities for {@link NetworkUtilizationSites}
 * </p>
 * 
 */
public final class NetworkUtilizationSitesJSONAdapter {

    /**
     * Convert a {@link String} containing a JSON object representation to a {@link NetworkUtilizationSites}
     * object.
     * 
     * @param aJsonString
     *            The JSON {@link String} to be parsed.
     * @return an instance of {@link NetworkUtilizationSites} if parsing is successful
     * @throws IllegalArgumentException
     *             if parsing fails
     */
    public static NetworkUtilizationSites fromJson(String aJsonString) {
        Preconditions.checkArgument(aJsonString != null);

        JsonParser parser = new JsonParser();
        JsonObject jsonObject;
        try {
            // The cast rejects top-level arrays and primitives, so only a JSON object is accepted.
            // Both failure types are reported as IllegalArgumentException.
            jsonObject = (JsonObject) parser.parse(aJsonString);
        } catch (JsonParseException | ClassCastException e) {
            throw new IllegalArgumentException(String.format("Given JSON string is invalid: %s", e.getMessage()));
        }

        JsonElement versionObj = jsonObject.get("version");

        // The exact class test requires version to be a JSON primitive. Objects, arrays and JSON
        // null are rejected.
        if ((versionObj != null) && (versionObj.getClass() == JsonPrimitive.class)) {
            Double version;
            try {
                // A non-numeric string fails here with NumberFormatException, which is not caught
                // and does not come from the ClassCastException handler.
                version = versionObj.getAsDouble();
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(String.format("Given Json string has an illegal version value: %s",
                    e.getMessage()));
            }
            // The Gson is built with setVersion, so @Since fields newer than this version are
            // skipped while parsing.
            Gson gson = gsonForVersion(version);
            NetworkUtilizationSites sites;
            try {
                sites = gson.fromJson(aJsonString, NetworkUtilizationSites.class);
            } catch (JsonSyntaxException e) {
                throw new IllegalArgumentException(String.format(
                    "Failed to convert the given Json string to a NetworkUtilizationSites object: %s", e.getMessage()));
            }
            // Gson bypasses the constructors, so this call is the only validation the parsed
            // object gets. It also fills in defaults, such as an empty sites list.
            sites.validate();
            return sites;
        } else {
            throw new IllegalArgumentException("Given Json string does not contain a version value");
        }
    }

    /**
     * Convert an instance of {@link NetworkUtilizationSites} to a JSON formatted {@link String}
     * 
     * @param sites
     *            an instance of {@link NetworkUtilizationSites} to be converted to JSON format
     * @return if successful, an instance of {@link String} containing a JSON formatted string is returned
     * @throws IllegalArgumentException
     *             if sites is null
     */
    public static String toJson(NetworkUtilizationSites sites) {
        if (sites == null) {
            throw new IllegalArgumentException("sites is null");
        }

        // The object's own version decides which @Since fields are written out.
        Gson gson = gsonForVersion(sites.getVersion());
        return gson.toJson(sites);
    }

    private static Gson gsonForVersion(double aVersion) {
        return new GsonBuilder().setVersion(aVersion).create();
    }
}
