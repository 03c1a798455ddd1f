/*
 * Holds one decoded inotify record and classifies it. Both full constructors record whether the
 * IN_ISDIR bit is set and map the mask, stripped of its extra flags, onto one of seven event
 * kinds, which HandlerThread reads through getType and isDir.
 */
package com.renrilin.jna.inotify;

import com.renrilin.jna.libc.LinuxLibc;

public class JNAInotifyEvent {

    /**
     * Watch descriptor that InotifyManager.getFile maps back to a directory.
     */
    public int wd;
    public int mask;
    public int cookie;
    /**
     * Name length as read from the record, padding included; toString uses it to decide whether a
     * name exists.
     */
    public int len;
    public String name;
    /**
     * Stays null when the stripped mask matches none of the kinds, for example IN_IGNORED alone
     * reduces to 0; such events match no branch in HandlerThread.
     */
    private Type type;
    private boolean dir;

    enum Type {
        CREATE, MODIFY, DELETE, DELETE_SELF, MOVED_FROM, MOVED_TO, ATTRIB
    }

    /**
     * Leaves every field at its default, so the name and type are null.
     */
    public JNAInotifyEvent() {
    }

    public JNAInotifyEvent(int wd, int mask, int cookie, int len) {
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = null;

        // IN_ISDIR
        dir = ((mask & LinuxLibc.IN_ISDIR) == LinuxLibc.IN_ISDIR);
        // EXTRASMASK clears bit 0x40000000 and bits 0x2000 to 0x8000. For example, a directory
        // create, 0x40000100, becomes 256.
        int noextras = mask & LinuxLibc.EXTRASMASK;

        // Event kind without IN_ISDIR and the unmount/overflow/ignored flags
        if (noextras == LinuxLibc.IN_CREATE) {
            type = Type.CREATE;
        } else if (noextras == LinuxLibc.IN_MODIFY) {
            type = Type.MODIFY;
        } else if (noextras == LinuxLibc.IN_DELETE) {
            type = Type.DELETE;
        } else if (noextras == LinuxLibc.IN_DELETE_SELF) {
            type = Type.DELETE_SELF;
        } else if (noextras == LinuxLibc.IN_MOVED_FROM) {
            type = Type.MOVED_FROM;
        } else if (noextras == LinuxLibc.IN_MOVED_TO) {
            type = Type.MOVED_TO;
        } else if (noextras == LinuxLibc.IN_ATTRIB) {
            type = Type.ATTRIB;
        }
    }

    /**
     * Same classification as the four-argument constructor, also keeping the name InotifyManager
     * read after the header.
     */
    public JNAInotifyEvent(int wd, int mask, int cookie, int len, String name) {
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = name;

        // IN_ISDIR
        dir = ((mask & LinuxLibc.IN_ISDIR) == LinuxLibc.IN_ISDIR);
        int noextras = mask & LinuxLibc.EXTRASMASK;

        // Event kind without IN_ISDIR and the unmount/overflow/ignored flags
        if (noextras == LinuxLibc.IN_CREATE) {
            type = Type.CREATE;
        } else if (noextras == LinuxLibc.IN_MODIFY) {
            type = Type.MODIFY;
        } else if (noextras == LinuxLibc.IN_DELETE) {
            type = Type.DELETE;
        } else if (noextras == LinuxLibc.IN_DELETE_SELF) {
            type = Type.DELETE_SELF;
        } else if (noextras == LinuxLibc.IN_MOVED_FROM) {
            type = Type.MOVED_FROM;
        } else if (noextras == LinuxLibc.IN_MOVED_TO) {
            type = Type.MOVED_TO;
        } else if (noextras == LinuxLibc.IN_ATTRIB) {
            type = Type.ATTRIB;
        }
    }

    public Type getType() {
        return type;
    }

    public boolean isDir() {
        return dir;
    }

    /**
     * Prints the name only when len is positive.
     */
    @Override
    public String toString() {
        return "wd: " + wd + ", mask: " + mask + ", cookie: " + cookie + ", len: " + len + ", name: "
            + ((len > 0) ? name : "null name") + ", type: " + type;
    }
}
