/*
 * Prints a JSON template of a protobuf message type. The type's static newBuilder is found by
 * reflection, and each field of its descriptor becomes a key holding a placeholder. Message fields
 * recurse into nested objects, enum fields show the enum's full name, and other fields show their
 * type name. Repeated fields wrap the placeholder in a one-element array. main dumps one fixed
 * type, indented by two spaces, and exits with status 1 on any failure.
 */
package com.renrilin.messaging.util;

import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DumpProtoJson {

    private static String getJsonForMessage(Class<? extends Message> msgClz) throws Exception {
        JSONObject jsonObj = new JSONObject();
        Method builderFactory = msgClz.getMethod("newBuilder");
        // newBuilder is static, so invoke is given a null target.
        Message.Builder msgBuilder = (Message.Builder) builderFactory.invoke(null);
        addFieldsFromBuilder(jsonObj, msgBuilder);
        return jsonObj.toString(2);
    }

    private static void addFieldsFromBuilder(JSONObject jobj, Message.Builder builder) throws JSONException {
        List<Descriptors.FieldDescriptor> allFields = builder.getDescriptorForType().getFields();

        for (Descriptors.FieldDescriptor desc : allFields) {
            Object fieldPlaceholder = getPlaceholderForType(builder, desc);
            Object fieldVal;
            if (desc.isRepeated()) {
                JSONArray array = new JSONArray();
                // For example, a repeated int32 field becomes ["INT32"].
                array.put(fieldPlaceholder);
                fieldVal = array;
            } else {
                fieldVal = fieldPlaceholder;
            }
            jobj.put(desc.getName(), fieldVal);
        }
    }

    private static Object getPlaceholderForType(Message.Builder builder, Descriptors.FieldDescriptor fd)
            throws JSONException {
        Descriptors.FieldDescriptor.Type fdType = fd.getType();
        if (fdType == Descriptors.FieldDescriptor.Type.MESSAGE) {
            JSONObject nestedObj = new JSONObject();
            // newBuilderForField gives a builder of the nested type, whose descriptor drives the
            // same walk.
            addFieldsFromBuilder(nestedObj, builder.newBuilderForField(fd));
            return nestedObj;
        } else if (fdType == Descriptors.FieldDescriptor.Type.ENUM) {
            return fd.getEnumType().getFullName();
        } else {
            return fdType.name();
        }
    }

    public static void main(String[] args) {
        Class<? extends Message> dumpMsg = HandshakeMessage.NodeIdentityHandshakeResponse.class;

        try {
            System.out.println(getJsonForMessage(dumpMsg));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
