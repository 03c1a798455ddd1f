package com.renrilin.transport;

/**
 * Kind of a file as sent between peers. The order follows the byte values of FileStat.Type, so
 * fromByte(FileStat.Type.DIR) is DIR.
 */
public enum FileType {
    FILE, DIR, WIN_NDS, MAC_RSRC, SYMLINK, FIFO, BLOCK_DEVICE, CHAR_DEVICE, SOCKET;

    /**
     * @throws IllegalArgumentException for a value with no type, such as FileStat.Type.UNKNOWN
     */
    public static FileType fromByte(byte fileType) {
        if (fileType < 0 || fileType >= values().length) {
            throw new IllegalArgumentException("Unknown file type: " + fileType);
        }
        return values()[fileType];
    }
}
