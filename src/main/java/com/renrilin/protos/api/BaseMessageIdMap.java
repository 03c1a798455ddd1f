package com.renrilin.protos.api;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the header ids of protocol buffer messages to their types and settings. The types are
 * registered one generated outer class at a time; each message with a {@code settings} option is
 * known under its message_uid, and under its legacy class name where it has one.
 */
public class BaseMessageIdMap {

    private static final Logger log = LoggerFactory.getLogger(BaseMessageIdMap.class);

    private static final Map<Short, Code42MessageOptions> optionsByUid = new ConcurrentHashMap<Short, Code42MessageOptions>();
    private static final Map<Class<?>, Code42MessageOptions> optionsByClass = new ConcurrentHashMap<Class<?>, Code42MessageOptions>();
    private static final Set<String> legacyTypeNames = ConcurrentHashMap.newKeySet();
    private static final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

    static {
        MessageOptionsProto.registerAllExtensions(extensionRegistry);
    }

    /**
     * Registers every message of a generated outer class that carries a message uid. A uid
     * already taken by another type is refused.
     */
    protected static synchronized void register(Class<?> outerClass) {
        for (Class<?> clazz : outerClass.getDeclaredClasses()) {
            if (!Message.class.isAssignableFrom(clazz)) {
                continue;
            }
            Descriptor descriptor;
            try {
                descriptor = (Descriptor) clazz.getMethod("getDescriptor").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("No descriptor for " + clazz.getName(), e);
            }
            if (!descriptor.getOptions().hasExtension(MessageOptionsProto.settings)) {
                continue;
            }
            Code42MessageOptions options = new Code42MessageOptions(clazz, descriptor.getOptions().getExtension(MessageOptionsProto.settings));
            Code42MessageOptions existing = optionsByUid.get(options.getMessageUid());
            if (existing != null && existing.getClazz() != clazz) {
                throw new IllegalStateException("Message uid " + options.getMessageUid() + " of " + clazz.getName()
                        + " is already used by " + existing.getClazz().getName());
            }
            optionsByUid.put(options.getMessageUid(), options);
            optionsByClass.put(clazz, options);
            if (options.getLegacyType() != null) {
                legacyTypeNames.add(options.getLegacyType());
            }
            log.trace("Registered message uid {} : {}", options.getMessageUid(), clazz.getName());
        }
    }

    public static Code42MessageOptions getOptionsByUid(short messageUid) {
        return optionsByUid.get(messageUid);
    }

    public static boolean hasOptionsForUid(short messageUid) {
        return optionsByUid.containsKey(messageUid);
    }

    public static Code42MessageOptions getOptionsByClass(Class<?> clazz) {
        return optionsByClass.get(clazz);
    }

    public static Code42MessageOptions getOptionsByMessage(Message message) {
        return optionsByClass.get(message.getClass());
    }

    public static ExtensionRegistry getExtensionRegistry() {
        return extensionRegistry;
    }

    public static boolean hasLegacyTypeNameForMessage(Message message) {
        return getLegacyTypeNameForMessage(message) != null;
    }

    /**
     * @return the canonical name of the legacy class that the message converts to, or null.
     */
    public static String getLegacyTypeNameForMessage(Message message) {
        Code42MessageOptions options = getOptionsByMessage(message);
        return options == null ? null : options.getLegacyType();
    }

    public static boolean hasMessageForLegacyTypeName(String legacyTypeName) {
        return legacyTypeName != null && legacyTypeNames.contains(legacyTypeName);
    }
}
