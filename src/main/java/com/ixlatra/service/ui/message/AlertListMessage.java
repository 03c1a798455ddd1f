/*
 * Carries a list of alerts and a flag for a new alert, and serializes both with Java object
 * streams. toBytes writes the list and then the flag, and fromBytes must read them back in that
 * order through the whitelisting object input stream. Both methods wrap any failure in a
 * DebugRuntimeException that carries this message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

public class AlertListMessage extends JsonMessage implements IServiceMessage, IHttpMessage, IWebSocketEventMessage {

    private static final long serialVersionUID = -5032214816476155230L;

    /**
     * Raw list; toString casts each element to IAlert.
     */
    private List alerts;
    private boolean newAlert;

    public AlertListMessage() {
        super();
    }

    public AlertListMessage(List alerts, boolean newAlert) {
        super();
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    @Override
    public long getRemoteId() {
        return -5032214816476155230L;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream s = new ObjectOutputStream(out);
            s.writeObject(this.alerts);
            // The flag follows the list, and fromBytes relies on that order.
            s.writeBoolean(this.newAlert);
            // Flushed before the bytes are taken, because ObjectOutputStream buffers block data.
            s.flush();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + e.getMessage(), e,
                    new Object[] { this });
        }
        return out.toByteArray();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Reads through the whitelisting input stream class; try-with-resources closes it even
        // when reading fails.
        try (ObjectInputStream s = new C42WhitelistObjectInputStream(in)) {
            this.alerts = (List) s.readObject();
            this.newAlert = s.readBoolean();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + e.getMessage(), e,
                    new Object[] { this });
        }
    }

    public List getAlerts() {
        return this.alerts;
    }

    public boolean isNewAlert() {
        return this.newAlert;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("newAlert=").append(this.newAlert);
        // Each alert follows a comma, for example "newAlert=true, a1, a2".
        Iterator iter = this.alerts.iterator();
        while (iter.hasNext()) {
            IAlert a = (IAlert) iter.next();
            buffer.append(", ").append(a);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
