package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Unserializes bytes from elsewhere, allowing only the classes of C42WhitelistObjectInputStream.
 */
public class SerializerWhitelist {

    public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
