/*
 * Message whose string value is the fully qualified class name of the completed action's message
 * type; for example, AddRestoreMessage gives "com.ixlatra.service.ui.message.AddRestoreMessage".
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.StringMessage;

public class ActionCompletedMessage extends StringMessage implements IServiceMessage {

    private static final long serialVersionUID = 2361079212188667700L;

    public ActionCompletedMessage() {
        super();
    }

    public ActionCompletedMessage(Class<? extends IMessage> actionType) {
        super(actionType.getName());
    }

    @Override
    public long getRemoteId() {
        return 2361079212188667700L;
    }

}
