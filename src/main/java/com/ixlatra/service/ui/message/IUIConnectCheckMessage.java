/*
 * Marker type with no members, so implementing it adds nothing beyond IMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

public interface IUIConnectCheckMessage extends IMessage {
}
