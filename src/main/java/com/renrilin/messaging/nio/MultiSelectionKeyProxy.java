/*
 * Presents the separate connect, read and write keys that MultiSelectorEngine registers for one
 * channel as a single key. Write calls go to the write key, read calls to the read key, and
 * connect removal to the connect key.
 */
package com.renrilin.messaging.nio;

public class MultiSelectionKeyProxy implements ISelectionKeyProxy {

    private final ISelectionKeyProxy connectSelectionKey;
    private final ISelectionKeyProxy readSelectionKey;
    private final ISelectionKeyProxy writeSelectionKey;

    public MultiSelectionKeyProxy(ISelectionKeyProxy connectSelectionKey, ISelectionKeyProxy readSelectionKey,
            ISelectionKeyProxy writeSelectionKey) {
        super();
        this.connectSelectionKey = connectSelectionKey;
        this.readSelectionKey = readSelectionKey;
        this.writeSelectionKey = writeSelectionKey;
    }

    public void addWriteInterest() {
        writeSelectionKey.addWriteInterest();
    }

    public void removeWriteInterest() {
        writeSelectionKey.removeWriteInterest();
    }

    public boolean hasWriteInterest() {
        return writeSelectionKey.hasWriteInterest();
    }

    public void addReadInterest() {
        readSelectionKey.addReadInterest();
    }

    public void removeReadInterest() {
        readSelectionKey.removeReadInterest();
    }

    public boolean hasReadInterest() {
        return readSelectionKey.hasReadInterest();
    }

    public void removeConnectInterest() {
        connectSelectionKey.removeConnectInterest();
    }

    /**
     * Cancels all components of this multi-key
     */
    public void cancelKey() {
        connectSelectionKey.cancelKey();
        readSelectionKey.cancelKey();
        writeSelectionKey.cancelKey();
    }
}
