/*
 * Carries a status query made of five strings: app code, auth token, user name, user home and
 * desktop folder. The full constructor passes them in that order to the token base class and also
 * keeps them in fields. fromBytes reads them back from the base tokenizer in the same order, so
 * both sides must keep it. toJson serializes the object through RestJsonBuilder, and the
 * ResponseType annotation pairs this query with StatusResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

@ResponseType(StatusResponseMessage.class)
public class StatusQueryMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IPriorityMessage,
        IUIConnectCheckMessage, IHttpMessage {
    /**
     * Key strings; the APP_CODE value matches the appCode field name, while OS_USER_NAME matches
     * no field here.
     */
    public static interface Property {
        static String APP_CODE = "appCode";
        static String OS_USER_NAME = "osUserName";
    }

    private static final long serialVersionUID = -3397450101696137049L;
    private String appCode;
    private String authToken;
    private String userName;
    private String userHome;
    private String desktopFolder;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String authToken, String uname, String uhome, String desktopFolder) {
        super(new Object[] { appCode, authToken, uname, uhome, desktopFolder });
        this.appCode = appCode;
        this.authToken = authToken;
        this.userName = uname;
        this.userHome = uhome;
        this.desktopFolder = desktopFolder;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHome() {
        return userHome;
    }

    public String getDesktopFolder() {
        return desktopFolder;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID doubles as the remote id, so changing that constant also changes
        // what getRemoteId reports.
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        // With no tokenizer every field keeps its value, which is null after the no-arg
        // constructor.
        if (tokens == null) {
            return;
        }
        // The first token is read without a hasMoreTokens check, and StringTokenizer.nextToken
        // throws NoSuchElementException when none is left. Later fields are read only while tokens
        // remain: three tokens fill appCode, authToken and userName and leave userHome and
        // desktopFolder unset.
        appCode = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            authToken = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                userName = tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    userHome = tokens.nextToken();
                    if (tokens.hasMoreTokens()) {
                        desktopFolder = tokens.nextToken();
                    }
                }
            }
        }
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }

}
