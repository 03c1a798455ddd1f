/*
 * Request to set the security key type with a data password, a question, an answer and a DataKey,
 * any of which may be null; its response type is SecurityKeyTypeResponseMessage. fromObject copies
 * all five fields, and toString prints the password and the answer only through
 * StringHasher.logPassword.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.StringHasher;

@ResponseType(SecurityKeyTypeResponseMessage.class)
public class SecurityKeyTypeRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 8908863209823066480L;

    private SecurityKeyType type;
    private String dataPassword;
    private String dataQuestion;
    private String dataAnswer;
    private DataKey privateKey;

    public SecurityKeyTypeRequestMessage() {
    }

    /**
     * The values are stored as given, with no checks.
     */
    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String dataPassword, String dataQuestion, String dataAnswer, DataKey privateKey) {
        this.dataPassword = dataPassword;
        this.dataQuestion = dataQuestion;
        this.dataAnswer = dataAnswer;
        this.type = type;
        this.privateKey = privateKey;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public String getDataQuestion() {
        return dataQuestion;
    }

    public String getDataAnswer() {
        return dataAnswer;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public DataKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public void fromObject(Object o) {
        // Only these five fields are copied, by reference.
        SecurityKeyTypeRequestMessage msg = (SecurityKeyTypeRequestMessage) o;
        this.dataPassword = msg.dataPassword;
        this.dataQuestion = msg.dataQuestion;
        this.dataAnswer = msg.dataAnswer;
        this.type = msg.type;
        this.privateKey = msg.privateKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("type=").append(type);
        // The password appears only when dataPassword is non-null, and the question and answer
        // appear only inside that branch; e.g. a null password with a question set prints only
        // type and privateKey.
        if (dataPassword != null) {
            buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
            if (dataQuestion != null) {
                buffer.append(", dataQuestion=").append(dataQuestion);
                buffer.append(", dataAnswer=").append(StringHasher.logPassword(dataAnswer));
            }
        }
        // privateKey is printed through its own toString.
        buffer.append(", privateKey=").append(privateKey);
        buffer.append(" ]");
        return buffer.toString();
    }
}
