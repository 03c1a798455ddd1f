package com.renrilin.os.metadata;

import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.solaris.metadata.SolarisMetadataHandler;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * The metadata handler of this system, and the conversion of metadata to and from the bytes that
 * are backed up with a file's version.
 */
public class MetadataServices {

    private static final MetadataServices instance = new MetadataServices();

    private IMetadataHandler handler;

    private MetadataServices() {
    }

    public static MetadataServices getInstance() {
        return instance;
    }

    /**
     * The handler is made on first use, so a handler that needs native libraries is only loaded on
     * its own system.
     */
    public synchronized IMetadataHandler getHandler() {
        if (handler == null) {
            Os os = SystemProperties.getOs();
            if (os == Os.Windows) {
                handler = new WindowsMetadataHandler();
            } else if (os == Os.Macintosh) {
                handler = new MacMetadataHandler();
            } else if (os == Os.Solaris) {
                handler = new SolarisMetadataHandler();
            } else {
                handler = new LinuxMetadataHandler();
            }
        }
        return handler;
    }

    /**
     * @return the serialized metadata of the file, or null when the handler has none for it
     */
    public byte[] getMetadataBytes(File file) throws IOException {
        AMetadata metadata;
        try {
            metadata = getHandler().getMetadata(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to get metadata for " + file, e);
        }
        if (metadata == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(metadata);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads back metadata written by getMetadataBytes, from the buffer's position to its limit.
     */
    public AMetadata buildMetadata(ByteBuffer buffer) throws IOException, ClassNotFoundException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (AMetadata) in.readObject();
        }
    }
}
