/*
 * Contract for messages that report a version and a minimum version, both as longs.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

public interface IVersionMessage extends IMessage {
    long getVersion();
    long getMinimumVersion();
}
