package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Marks implementations as protocol messages used in the FileTransfer module, so
 * these messages can be easily identified.
 */
public interface IFileTransferMessage extends IMessage, ISecureMessage {
    /**
     * Any message used in a file transfer implements this and must report its protocol version and
     * transfer id.
     */
    long serialVersionUID = 4975634866998742641L;

    byte getProtocolVersion();

    long getTransferId();
}
