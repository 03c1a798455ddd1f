package com.renrilin.proto;

import com.renrilin.protos.shared.common.CoreStructure;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Converts between properties and the key-value pairs of the shared protocol buffer structures;
 * values travel as UTF-8 text.
 */
public class SharedProtoAdapter {

    public static CoreStructure.KeyValuePair createKVP(String key, Object value) {
        return CoreStructure.KeyValuePair.newBuilder().setKey(key).setValue(ByteString.copyFromUtf8(String.valueOf(value))).build();
    }

    public static List<CoreStructure.KeyValuePair> toProtoKeyValuePairs(Properties properties) {
        List<CoreStructure.KeyValuePair> pairs = new ArrayList<CoreStructure.KeyValuePair>();
        for (String key : properties.stringPropertyNames()) {
            pairs.add(createKVP(key, properties.getProperty(key)));
        }
        return pairs;
    }

    /**
     * For a repeated key the last pair wins.
     */
    public static Properties toProperties(Collection<CoreStructure.KeyValuePair> pairs) {
        Properties properties = new Properties();
        for (CoreStructure.KeyValuePair pair : pairs) {
            properties.setProperty(pair.getKey(), pair.getValue().toStringUtf8());
        }
        return properties;
    }
}
