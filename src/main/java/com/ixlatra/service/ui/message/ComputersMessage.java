/*
 * Carries a list of computers plus a reset flag between the service and its clients, as a token
 * payload and as JSON. The constructor flattens the flag and each computer into string tokens for
 * the superclass. fromBytes reads them back in the same order: the flag first, then one computer
 * per token. toJson writes the same object but leaves out the address, port, key and backup code
 * fields.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ComputersMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IJsonTrayMessage, IEvent, IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    static private final long serialVersionUID = 8955453133666975075L;

    @VisibleForTesting
    public static final String BACKUP_CODE_FIELD = "backupCode";
    public static final String ADDRESS_FIELD = "address";
    public static final String PORT_FIELD = "port";
    public static final String TRANSPORT_PUBLIC_KEY_FIELD = "transportPublicKey";
    public static final String TRANSPORT_PUBLIC_KEY_REQUESTABLE_FIELD = "transportPublicKeyRequestable";
    public static final String DATA_KEY_CHECKSUM_FIELD = "dataKeyChecksum";

    /**
     * Set by the constructor or by the first token in fromBytes; it stays false when that token is
     * empty.
     */
    private boolean reset;
    /**
     * Owned list; callers of getComputers get this same list, not a copy.
     */
    private final List<Computer> computers = new ArrayList<Computer>();

    public ComputersMessage() {

    }

    public ComputersMessage(List<Computer> computers, boolean reset) {
        // Token order must match what fromBytes reads: the flag first, then the computers.
        super(toArray(reset, computers));
        this.reset = reset;
        this.computers.addAll(computers);
    }

    public boolean isReset() {
        return reset;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        // The first token is always treated as the reset flag, so it must be written before any
        // computer token.
        String token = tokens.nextToken();
        if (LangUtils.hasValue(token)) {
            // Boolean parsing gives true only for "true" in any letter case; any other text gives
            // false.
            reset = new Boolean(token).booleanValue();
        }
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            Computer computer = Computer.fromProperty(token);
            // A token that Computer.fromProperty cannot turn into a computer (null result) is
            // skipped, so the list can be shorter than the token count.
            if (computer != null) {
                computers.add(computer);
            }
        }
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID, so changing that constant changes the id the
        // message is sent under.
        return serialVersionUID;
    }

    @Override
    public String getName() {
        return ComputersMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    /**
     * For reset=true and two computers A and B this yields ["true", A.toProperty(),
     * B.toProperty()].
     */
    static private Object[] toArray(boolean reset, List<Computer> computers) {
        List<String> list = new ArrayList<String>();
        list.add(new Boolean(reset).toString());
        for (Computer computer : computers) {
            list.add(computer.toProperty());
        }
        return list.toArray();
    }

    @Override
    public String toJson() {
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // These names are left out of the JSON, along with the superclass fields "requestId" and
        // "value".
        jsonBuilder.excludeFields(TRANSPORT_PUBLIC_KEY_FIELD, TRANSPORT_PUBLIC_KEY_REQUESTABLE_FIELD, DATA_KEY_CHECKSUM_FIELD,
                BACKUP_CODE_FIELD, ADDRESS_FIELD, PORT_FIELD, "requestId", "value");
        jsonBuilder.excludeProperties("PA");
        return jsonBuilder.create().toJson(this);
    }

}
