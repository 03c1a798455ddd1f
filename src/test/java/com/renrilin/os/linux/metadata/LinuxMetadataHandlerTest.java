/*
 * Checks that the Linux handler records a file's owner, group and mode and writes them back onto
 * another file, that a symbolic link is recorded by its own attributes, and that a missing path
 * yields no metadata. The saved helper turns a path into bytes through MetadataServices and parses
 * them back, so every assertion covers the round trip through the byte form.
 */
package com.renrilin.os.linux.metadata;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.MetadataServices;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file's POSIX metadata saved and restored as the backup does it on Linux.
 */
class LinuxMetadataHandlerTest {

    /**
     * JUnit gives each test a fresh temporary directory; setting permissions and reading unix
     * attributes need a POSIX file system.
     */
    @TempDir
    Path dir;

    private static LinuxMetadataV1 saved(Path file) throws Exception {
        MetadataServices services = MetadataServices.getInstance();
        byte[] bytes = services.getMetadataBytes(file.toFile());
        // Null bytes mean nothing was recorded, and saved passes that on as null instead of
        // parsing.
        return bytes == null ? null : (LinuxMetadataV1) services.buildMetadata(ByteBuffer.wrap(bytes));
    }

    @Test
    void ownerAndModeAreSavedAndRestored() throws Exception {
        Path file = Files.createFile(dir.resolve("source"));
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
        LinuxMetadataV1 meta = saved(file);

        assertEquals(((Number) Files.getAttribute(file, "unix:uid")).longValue(), meta.getUid());
        assertEquals(((Number) Files.getAttribute(file, "unix:gid")).longValue(), meta.getGid());
        // Octal: 0100000 is the regular-file type and 0640 is the rw-r----- set above, so the
        // recorded mode holds both.
        assertEquals(0100640, meta.getMode());
        assertFalse(meta.isSymlink());

        IMetadataHandler handler = MetadataServices.getInstance().getHandler();
        assertTrue(handler instanceof LinuxMetadataHandler);
        Path target = Files.createFile(dir.resolve("restored"));
        MetadataItem item = new MetadataItem(target.toFile(), FileStat.Type.FILE, 0, meta, true);
        handler.applyMetadata(item);
        assertTrue(item.isApplied());
        PosixFileAttributes restored = Files.readAttributes(target, PosixFileAttributes.class);
        assertEquals("rw-r-----", PosixFilePermissions.toString(restored.permissions()));
        // Owner and group are checked against the source file, which this same process created.
        assertEquals(Files.getOwner(file), restored.owner());
        assertEquals(Files.readAttributes(file, PosixFileAttributes.class).group(), restored.group());
    }

    @Test
    void linkIsSavedAsItselfAndMissingFileHasNone() throws Exception {
        Path target = Files.createFile(dir.resolve("target"));
        Path link = Files.createSymbolicLink(dir.resolve("link"), target);
        assertTrue(saved(link).isSymlink());
        // NOFOLLOW_LINKS reads the link's own mode, not its target's.
        assertEquals(Files.getAttribute(link, "unix:mode", LinkOption.NOFOLLOW_LINKS), saved(link).getMode());
        // A nonexistent path gives null rather than an exception.
        assertNull(saved(dir.resolve("missing")));
    }
}
