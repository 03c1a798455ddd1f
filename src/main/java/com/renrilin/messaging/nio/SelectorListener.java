package com.renrilin.messaging.nio;

import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * SelectorListener is used to process keys selected by the SelectorEngine. An optional setting here is to add a
 * threadpool and have processKeys submit a task to the threadpool as oposed to doing the work in the processKeys
 * method. This allow the selector to be released to give more keys and have it be used by all consumers.
 * 
 */
public interface SelectorListener {

    /**
     * The selector engine will call this method from the selector thread to allow the connection to process it's keys
     * from the selector.
     * 
     * @param keys
     */
    void processKeys(Set<SelectionKey> keys);
}
