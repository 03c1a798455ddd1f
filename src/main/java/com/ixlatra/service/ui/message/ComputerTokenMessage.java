package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * TokenMessage used as the base class for Computer Connected and Disconnected
 * messages. Computer Connected and ComputerDisconnected have more parameters
 * than a LongMessage and need a TokenMessage, but one long (the unique id for
 * the Computer in question) is common so it is in one place.
 *
 */
public abstract class ComputerTokenMessage extends TokenMessage implements IServiceMessage, IEvent, IJsonMessage {

    private static final long serialVersionUID = -7000997651981402044L;

    /**
     * A guid of -1 means none was given or parsed.
     */
    private long guid = -1;

    public ComputerTokenMessage() {
    }

    public ComputerTokenMessage(long guid) {
        super(new Object[] { new Long(guid) });
        this.guid = guid;
    }

    /**
     * The guid is taken only when the first value is a Long, so any other type leaves it at -1.
     */
    public ComputerTokenMessage(Object[] values) {
        super(values);
        if (values.length > 0 && values[0] instanceof Long) {
            this.guid = ((Long) values[0]).longValue();
        }
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        // The guid token must be a decimal long, and anything else throws NumberFormatException.
        final String strId = tokens.nextToken();
        if (strId != null) {
            guid = new Long(strId).longValue();
        }
    }

    // IJsonMessage
    @Override
    public String toJson() {
        // Leaves out the raw token string from the JSON.
        return new RestJsonBuilder().excludeFields("value").create().toJson(this);
    }

}
