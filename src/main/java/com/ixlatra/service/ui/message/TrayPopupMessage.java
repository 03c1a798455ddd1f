package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.StringMessage;

/**
 * Asks the tray to show the popup given by this message.
 */
public class TrayPopupMessage extends StringMessage implements IMessage, ITrayMessage {

    private static final long serialVersionUID = -3519783408294551006L;

    public enum Popup {
        STILL_RUNNING;
    }

    /**
     * Sends the popup's ordinal as text, so reordering Popup constants changes what the tray
     * shows.
     */
    public TrayPopupMessage(Popup popup) {
        super(new Integer(popup.ordinal()).toString());
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
