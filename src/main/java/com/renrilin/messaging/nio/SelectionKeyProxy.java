/*
 * Wraps one SelectionKey together with the engine that owns it. Interest changes go through the
 * engine's addInterestOp and removeInterestOp, while hasReadInterest and hasWriteInterest read the
 * key's interest set directly.
 */
package com.renrilin.messaging.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class SelectionKeyProxy implements ISelectionKeyProxy {

    private final ISelectorEngine selectorEngine;
    private final SelectionKey selectionKey;

    public SelectionKeyProxy(ISelectorEngine selectorEngine, SelectionKey selectionKey) {
        super();
        this.selectorEngine = selectorEngine;
        this.selectionKey = selectionKey;
    }

    public void addWriteInterest() {
        selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_WRITE);
    }

    public void removeWriteInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_WRITE);
    }

    /**
     * Reads the key directly, without going through the engine.
     */
    public boolean hasReadInterest() {
        return ((selectionKey.interestOps() & SelectionKey.OP_READ) != 0);
    }

    public void addReadInterest() {
        selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_READ);
    }

    public void removeReadInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_READ);
    }

    public boolean hasWriteInterest() {
        return ((selectionKey.interestOps() & SelectionKey.OP_WRITE) != 0);
    }

    public void removeConnectInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_CONNECT);
    }

    /**
     * Looks up the selector before cancelling, then cancels the key and wakes that selector.
     */
    public void cancelKey() {
        Selector selector = selectionKey.selector();

        selectionKey.cancel();

        // Wake the selector so it notices the cancelled key.
        selector.wakeup();
    }
}
