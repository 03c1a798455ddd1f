/*
 * Collects Gson settings for REST output. Longs are written as strings, deprecated fields and any
 * field named requestId are skipped, HTML escaping is off, and custom adapters handle byte arrays,
 * PatternList, BackupSetsConfigMap, enums and Properties. Callers add field exclusions with
 * excludeFields and property-key exclusions with excludeProperties, then call create. The
 * Properties adapter reads the excluded keys while it serializes, through its builder reference,
 * so keys added later also apply to Gson instances already created.
 */
package com.ixlatra.service.util;

import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.LongSerializationPolicy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A builder for a Gson instance that has a set of pre-configured settings to
 * fine tune its serialization.
 */
public class RestJsonBuilder {

    /**
     * Every create call reuses this one builder, so each resulting Gson shares these settings.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder();
    /**
     * The strategies are held here and installed all at once by create, so field exclusions added
     * after a create reach only later Gson instances.
     */
    private final List<ExclusionStrategy> exclusionStrategies = new ArrayList<>();
    private final Set<String> excludedProperties = Sets.newHashSet();

    public RestJsonBuilder() {
        // For example, the long 12345678901234 is written as the JSON string "12345678901234".
        gsonBuilder.setLongSerializationPolicy(LongSerializationPolicy.STRING);

        exclusionStrategies.add(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttr) {
                // skip deprecated fields
                boolean skip = fieldAttr.getAnnotation(Deprecated.class) != null;
                // skip requestId
                skip |= fieldAttr.getName().equals("requestId");
                // A field is skipped if either check matches, in any class.
                return skip;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });

        // A hierarchy registration, so byte arrays become Base64 strings instead of Gson's default
        // array of numbers.
        gsonBuilder.registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());

        // A hierarchy registration also covers the subclass OsPatternList; the deserializer then
        // builds the requested concrete type.
        gsonBuilder.registerTypeHierarchyAdapter(PatternList.class, new PatternListTypeAdapter());

        // An exact-type registration: only BackupSetsConfigMap itself uses this adapter, not its
        // subclasses.
        gsonBuilder.registerTypeAdapter(BackupSetsConfigMap.class, new BackupSetsConfigMapTypeAdapter());

        // Fields typed as a bare Enum (such as CPErrors.Error's id) are written by name.
        gsonBuilder.registerTypeHierarchyAdapter(Enum.class,
                (JsonSerializer<Enum<?>>) (src, type, context) -> new JsonPrimitive(src.name()));

        gsonBuilder.registerTypeAdapter(Properties.class, new PropertiesTypeAdapter(this));

        gsonBuilder.disableHtmlEscaping();
    }

    /**
     * Used when serializing byte[].
     */
    static private class ByteArrayToBase64TypeAdapter implements com.google.gson.JsonSerializer<byte[]>,
            com.google.gson.JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String rawKey = json.getAsString();
            // Input that is not valid Base64 is rejected before decoding. A decoding failure that
            // still occurs is wrapped as a JsonParseException too.
            if (!Base64.isValid(rawKey)) {
                throw new JsonParseException("Invalid Base64 encoding");
            }
            try {
                return Base64.decode(rawKey);
            } catch (Base64DecodingException ex) {
                throw new JsonParseException("Unable to decode key", ex);
            }
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // For example, the bytes {1, 2, 3} become "AQID".
            String encode = Base64.encode(src);
            return new JsonPrimitive(encode);
        }
    }

    static private class PatternListTypeAdapter implements JsonSerializer<PatternList>, JsonDeserializer<PatternList> {

        private static final String REGULAR_EXPRESSION = "regularExpression";
        private static final String PATTERN = "pattern";

        @Override
        public PatternList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // create the concrete PatternList type that was requested
            PatternList patternList = null;
            // The type must match exactly; any other subclass or generic type is rejected.
            if (typeOfT.equals(PatternList.class)) {
                patternList = new PatternList();
            } else if (typeOfT.equals(OsPatternList.class)) {
                patternList = new OsPatternList();
            } else {
                throw new JsonParseException("Unexpected PatternList type: " + typeOfT);
            }

            // The expected form is an array of objects such as
            // {"pattern":"a.b","regularExpression":false}. When regularExpression is omitted it
            // counts as false.
            if (!json.isJsonArray()) {
                throw new JsonParseException("Invalid JSON format for PatterList, must be an array. " + json.toString());
            }
            JsonArray jsonArray = json.getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                // A non-object element makes getAsJsonObject throw IllegalStateException, not
                // JsonParseException.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonElement patternElement = jsonObject.get(PATTERN);
                if (patternElement == null) {
                    throw new JsonParseException("Invalid JSON format for PatterList, a pattern is required. " + jsonObject.toString());
                }
                String pattern = patternElement.getAsString();

                boolean isRegularExpression = isTrue(jsonObject, REGULAR_EXPRESSION);
                // plain patterns are stored escaped
                if (!isRegularExpression) {
                    // Plain text is stored escaped so that it can be told apart from a regular
                    // expression; serialize checks isEscaped to recover the flag.
                    pattern = PatternList.escape(pattern);
                }

                patternList.addPattern(pattern);
            }

            return patternList;
        }

        @Override
        public JsonElement serialize(PatternList src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray jsonArray = new JsonArray();
            List<String> patterns = src.getPatternStrings();
            for (String pattern : patterns) {
                // This mirrors deserialize: escaped entries came from plain text and are written
                // back unescaped with the flag false.
                boolean regularExpression = !PatternList.isEscaped(pattern);

                JsonObject jsonObject = new JsonObject();
                // escaped patterns are written out as plain text
                if (!regularExpression) {
                    pattern = PatternList.unescape(pattern);
                }

                jsonObject.add(PATTERN, new JsonPrimitive(pattern));

                // The flag is written for every entry, even when it is false.
                jsonObject.add(REGULAR_EXPRESSION, new JsonPrimitive(regularExpression));

                jsonArray.add(jsonObject);
            }
            return jsonArray;
        }

        private boolean isTrue(JsonObject object, String key) {
            boolean value = false;
            JsonElement element = object.get(key);
            if (element != null) {
                // Gson parses a string primitive as a boolean here, so "true" counts as true and
                // any other string counts as false.
                value = element.getAsBoolean();
            }
            return value;
        }
    }

    /**
     * Leaves excluded properties out of the GSON serialized form of Properties.
     */
    static private class PropertiesTypeAdapter implements JsonSerializer<Properties> {

        private final RestJsonBuilder restJsonBuilder;

        public PropertiesTypeAdapter(final RestJsonBuilder restJsonBuilder) {
            this.restJsonBuilder = restJsonBuilder;
        }

        @Override
        public JsonElement serialize(Properties originalProperties, Type type, JsonSerializationContext jsonSerializationContext) {

            // Copy over the properties into a map so we an exclude anything we want to.
            final Map<String, String> adjustedProperties = Maps.newHashMap();
            // stringPropertyNames includes keys from the default properties and leaves out entries
            // whose key or value is not a String.
            for (String key : originalProperties.stringPropertyNames()) {
                if (!restJsonBuilder.excludedProperties.contains(key)) {
                    adjustedProperties.put(key, originalProperties.getProperty(key));
                }
            }

            // Hands the filtered map back to Gson, which writes it as a flat object of string keys
            // and values.
            return jsonSerializationContext.serialize(adjustedProperties);
        }
    }

    /**
     * Renders a JSON object for the BackupSetsConfigMap.
     */
    static private class BackupSetsConfigMapTypeAdapter implements JsonSerializer<BackupSetsConfigMap> {

        private static final String LOCKED = "locked";

        @Override
        public JsonElement serialize(BackupSetsConfigMap backupSetsConfigMap, Type type, JsonSerializationContext jsonSerializationContext) {
            // Only the locked flag is written; the map's entries are left out.
            boolean locked = backupSetsConfigMap.isLocked();

            final JsonObject jsonObject = new JsonObject();
            jsonObject.add(LOCKED, new JsonPrimitive(locked));
            return jsonObject;
        }
    }

    /**
     * Matches simple field names in every class, so excluding "id" drops id from all nested
     * objects too. The new strategy takes effect only at the next create.
     */
    public RestJsonBuilder excludeFields(final String... names) {
        exclusionStrategies.add(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttr) {
                boolean skip = false;
                for (String name : names) {
                    skip |= fieldAttr.getName().equals(name);
                }
                return skip;

            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });

        return this;
    }

    public RestJsonBuilder excludeProperties(final String... names) {
        // Duplicate names collapse in the set. These keys affect only serialized Properties, not
        // fields.
        excludedProperties.addAll(Sets.newHashSet(names));
        return this;
    }

    public Gson create() {
        // Installs every strategy gathered so far, for both serialization and deserialization.
        gsonBuilder.setExclusionStrategies(exclusionStrategies.toArray(new ExclusionStrategy[0]));
        return gsonBuilder.create();
    }
}
