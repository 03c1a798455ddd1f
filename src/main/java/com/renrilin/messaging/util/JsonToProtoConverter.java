package com.renrilin.messaging.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a protobuf-y message of a certain type using a json message
 *
 * Currently supports:
 *    - primitives and basic enums
 *    - repeated fields
 *    - nested messages
 *
 *  Does not support:
 *    - Ridiculous extension configurations that otherwise extend a base message requiring extension macros
 *
 *  Example into with imaginary classes:
 *  {
 *    aBooleanField : true,
 *    anIntegerField : 1,
 *    aStringField: "hi",
 *    aMessageField: {
 *       anotherStringField : "im a child"
 *    },
 *    aRepeatedIntField: [1,2,3],
 *    aRepeatedMessageField: [
 *        { anotherStringField : "1" },
 *        { anotherStringField : "2" }
 *    ]
 *  }
 *
 *
 */
public class JsonToProtoConverter {

    private static final Logger log = LoggerFactory.getLogger(JsonToProtoConverter.class);

    /**
     * Attempt to auto-populate a proto message with the given JSON data.
     *
     * @throws JsonProtoConversionException
     */
    public static ProtoWrapper populateMsgClass(Class<?> msgClazz, String rawData)
            throws JsonProtoConversionException {
        // Rejected before the try block, so this IllegalArgumentException reaches the caller
        // unwrapped.
        if (!Message.class.isAssignableFrom(msgClazz)) {
            throw new IllegalArgumentException("Can only populate proto message classes");
        }

        try {
            JSONObject data = new JSONObject(rawData);
            Method builderFactory = msgClazz.getMethod("newBuilder");
            Message.Builder msgBuilder = (Message.Builder) builderFactory.invoke(null);
            return ProtoFactory.wrapMessage(populateMsgBuilder(msgBuilder, data));
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException | JSONException e) {
            throw new JsonProtoConversionException(e);
        }
    }

    /**
     * Populate a message builder with some data (recursively for message fields)
     */
    private static Message populateMsgBuilder(Message.Builder msgBuilder, JSONObject data)
            throws JsonProtoConversionException, ClassNotFoundException, JSONException {
        List<Descriptors.FieldDescriptor> msgFields = msgBuilder.getDescriptorForType().getFields();

        log.info("Found {} settable fields on message {}", msgFields.size(), msgBuilder);
        for (Descriptors.FieldDescriptor field : msgFields) {
            log.trace("Examining field : {}", field.getName());

            // Keys are matched against the proto field names exactly as declared.
            if (data.has(field.getName())) {
                log.trace("Data contains field : {}. Setting on proto {}", field.getName(), data);
                populateMsgBuilderField(field, msgBuilder, data);
            } else if (field.isRequired()) {
                throw new JsonMissingRequiredProtoFieldException("Missing required field " + field.getName());
            }
        }

        // Each consumed key is removed from data, so anything left here is a key no proto field
        // matched; this also fails on keys in nested objects.
        if (data.length() > 0) {
            StringBuilder sb = new StringBuilder("Unused json fields:\n");
            sb.append(data.names().join("\n"));
            sb.append("\n for message builder ");
            sb.append(msgBuilder);
            throw new UnusedJsonFieldException(sb.toString());
        }

        return msgBuilder.build();
    }

    private static void populateMsgBuilderField(Descriptors.FieldDescriptor field, Message.Builder builder,
            JSONObject data) throws JsonProtoConversionException, ClassNotFoundException, JSONException {
        // Values are appended with addRepeatedField, so entries already present on the builder are
        // kept.
        if (field.isRepeated()) {
            // Load a new collection of java objects to set on repeated field.
            JSONArray srcArray = data.getJSONArray(field.getName());
            if (srcArray == null) {
                throw new BadJsonTypeForFieldException("Expected json array, got " + data.getClass());
            }

            // Now cycle through array and add to message builder
            for (int i = 0; i < srcArray.length(); i++) {
                Object o = srcArray.get(i);
                Object converted = getJavaObjectForField(field, builder, o);
                builder.addRepeatedField(field, converted);
            }
        } else {
            Object converted = getJavaObjectForField(field, builder, data.get(field.getName()));
            builder.setField(field, converted);
        }

        // Don't leave this data in the object structure or we wont be able validate it all was consumed
        data.remove(field.getName());
    }

    /**
     * Create a java object from json and a field which will match a field on a message.
     */
    private static Object getJavaObjectForField(Descriptors.FieldDescriptor field, Message.Builder builder,
            Object toConvert) throws JsonProtoConversionException, ClassNotFoundException, JSONException {

        Object converted = toConvert;
        // A JSON null arrives as JSONObject.NULL, not Java null, so it fails later in assertType
        // rather than here.
        if (toConvert == null) {
            throw new IllegalStateException("Failed to generate java object for field " + field.getName()
                    + ", null value.");
        }

        switch (field.getJavaType()) {
        case BOOLEAN:
            assertType(toConvert, Boolean.class);
            break;
        case BYTE_STRING:
            assertType(toConvert, String.class);
            // String bytes use the platform default charset, so non-ASCII content can differ
            // between machines.
            converted = ByteString.copyFrom(((String) toConvert).getBytes());
            break;
        case DOUBLE:
            assertType(toConvert, Number.class);
            converted = ((Number) toConvert).doubleValue();
            break;
        case ENUM:
            // Value is the fully qualified enum class name followed by the constant name
            assertType(toConvert, String.class);
            String name = (String) toConvert;
            // For "a.b.Color.RED" this gives class "a.b.Color" and constant "RED"; a name with no
            // dot makes lastIndexOf -1 and the second substring throws.
            String enumInstance = name.substring(name.lastIndexOf('.') + 1, name.length());
            String enumClassName = name.substring(0, name.lastIndexOf('.'));
            System.out.println("Loading Enum class " + enumClassName + " and instance " + enumInstance);
            // Class.forName needs the Java binary name, so nested enum classes must be written
            // with '$' rather than '.'.
            Class<Enum> enumClz = (Class<Enum>) Class.forName(enumClassName);
            ProtocolMessageEnum protoEnum = (ProtocolMessageEnum) Enum.valueOf(enumClz, enumInstance);
            converted = protoEnum.getValueDescriptor();
            break;
        case FLOAT:
            // Floats must be given as JSON strings, for example "1.5", while doubles must be JSON
            // numbers.
            assertType(toConvert, String.class);
            converted = Float.valueOf((String) toConvert);
            break;
        case INT:
            // A whole number that is too large for an int comes back from the parser as a Long or
            // BigInteger and is rejected here for INT fields.
            assertType(toConvert, Integer.class);
            break;
        case LONG: // Json processor registers long as an Integer
            // Small JSON numbers parse as Integer, so both Integer and Long are accepted;
            // protobuf's setField expects a Long for these fields, so an Integer value may be
            // rejected there.
            assertType(toConvert, Integer.class, Long.class);
            break;
        case MESSAGE:
            Message.Builder nestedMsgBuilder = builder.newBuilderForField(field);
            Object nestedTypeData = toConvert;
            if (!(nestedTypeData instanceof JSONObject)) {
                throw new BadJsonTypeForFieldException("Must have json object, not " + nestedTypeData.getClass()
                        + " to build nested message " + field.getFullName());
            }

            // The nested object is checked for unused keys and built on its own before being set
            // on the parent.
            converted = populateMsgBuilder(nestedMsgBuilder, (JSONObject) nestedTypeData);
            break;
        case STRING:
            assertType(toConvert, String.class);
            break;
        default:
            throw new UnsupportedProtoFieldTypeException("Unknown field type " + field.getJavaType());
        }

        return converted;
    }

    /**
     * Throw exception if object is not one of the given classes
     */
    private static void assertType(final Object o, Class... types) throws BadJsonTypeForFieldException {

        boolean found = Iterables.any(Arrays.asList(types), new Predicate<Class>() {

            @Override
            public boolean apply(Class type) {
                return type.isAssignableFrom(o.getClass());
            }
        });

        if (!found) {
            throw new BadJsonTypeForFieldException("Expected one of types " + Arrays.toString(types) + " not "
                    + o.getClass());
        }
    }
}
