/*
 * Stand-in for the UPnP library's error reply, which no registry serves; the stand-in gateway
 * discovery finds no device, so nothing raises it here.
 */
package net.sbbi.upnp.messages;

/**
 * An error reply from a UPnP device, with the error code the device gave.
 */
public class UPNPResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int detailErrorCode;

    public UPNPResponseException(int detailErrorCode, String description) {
        super(description);
        this.detailErrorCode = detailErrorCode;
    }

    public int getDetailErrorCode() {
        return detailErrorCode;
    }
}
