/*
 * Token message carrying the current user id, a reset flag and a list of User entries, as a flat
 * token sequence in its byte form and as JSON for web clients. The constructors build the tokens
 * through toArray and fromBytes reads them back in the same order, so the two must stay in step.
 * Because it implements IHttpNoAuthLegacyMessage, WebSocketEventSender passes it even to sockets
 * that are not authenticated.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UsersMessage extends TokenMessage implements IServiceMessage, IJsonTrayMessage, IEvent, IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 7089525908244279846L;

    private boolean reset;
    private int myUserId;
    private final List<User> users = new ArrayList<User>();

    public UsersMessage() {
    }

    /**
     * Sets reset to true and keeps the given user id; the one-argument constructor below uses id 0
     * and reset false.
     */
    public UsersMessage(int myUserId, List<User> users) {
        super(toArray(myUserId, true, users));
        this.myUserId = myUserId;
        this.users.addAll(users);
        this.reset = true;
    }

    public UsersMessage(List<User> users) {
        super(toArray(0, false, users));
        this.myUserId = 0;
        this.reset = false;
        this.users.addAll(users);
    }

    public int getMyUserId() {
        return this.myUserId;
    }

    public List<User> getUsers() {
        return this.users;
    }

    public boolean isReset() {
        return this.reset;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        // Tokens come in the order user id, reset flag, then one property string per user, as
        // written by toArray; for example, tokens 7, true, p1, p2 give myUserId 7, reset true and
        // two users.
        String v = tokens.nextToken();
        if (LangUtils.hasValue(v)) {
            this.myUserId = Integer.parseInt(v);
        }
        v = tokens.nextToken();
        if (LangUtils.hasValue(v)) {
            // Boolean.valueOf gives true only for the text true, in any letter case; any other
            // text gives false.
            this.reset = Boolean.valueOf(v).booleanValue();
        }
        while (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            final User u = User.fromProperty(v);
            // Entries that User.fromProperty cannot turn into a user are dropped, so users can end
            // up shorter than the token list.
            if (u != null) {
                this.users.add(u);
            }
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String getName() {
        return UsersMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    private static Object[] toArray(int myUserId, boolean reset, List<User> users) {
        final List<String> list = new ArrayList<String>();
        list.add(new Integer(myUserId).toString());
        list.add(new Boolean(reset).toString());
        for (final User user : users) {
            list.add(user.toProperty());
        }
        return list.toArray();
    }

    @Override
    public String toJson() {
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Keeps requestId, value and properties out of the JSON that web clients receive.
        jsonBuilder.excludeFields("requestId", "value", "properties");
        return jsonBuilder.create().toJson(this);
    }
}
