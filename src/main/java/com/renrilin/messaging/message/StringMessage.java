package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

/**
 * Carries a single string, sent as UTF-8.
 */
public abstract class StringMessage extends Message {
    private static final long serialVersionUID = -6653233632822042046L;

    private String value;

    public StringMessage() {
    }
    
    public StringMessage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    protected int toInt() {
        // Empty or missing values count as 0; a value that is not a number throws
        // NumberFormatException.
        if (!LangUtils.hasValue(this.value)) {
            return 0;
        }
        return Integer.parseInt(this.value);
    }

    protected long toLong() {
        if (!LangUtils.hasValue(this.value)) {
            return 0;
        }
        return Long.parseLong(this.value);
    }

    /** Converts the value of this StringMessage to a byte array for sending over the wire. This method has been overridden to
     * take utf-8 into account.
     * 
     * @see com.renrilin.messaging.IMessage#toBytes() */
    @Override
    public byte[] toBytes() {
        return Utf8.getBytes(this.value);
    }

    /** Converts the byte array received of the wire to a string. This method has been overridden to take utf-8 into account.
     * 
     * @see com.renrilin.messaging.message.Message#fromBytes(byte[]) */
    @Override
    public void fromBytes(byte[] bytes) {
        this.value = Utf8.newString(bytes);
    }
    
    @Override
    public String toString() {
        return super.toString() + this.value;
    }
}
