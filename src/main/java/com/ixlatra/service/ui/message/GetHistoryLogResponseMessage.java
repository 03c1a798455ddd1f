/*
 * Reply carrying the raw history log bytes together with a list of parsed LogMessage entries, and
 * GetHistoryLogResponseMessageHandler handles it on the HTTP side. The bytes come from the
 * constructor or the setter, addLogMessage appends entries, and fromObject copies only the bytes.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.GetHistoryLogResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.renrilin.utils.Formatter;

import java.util.LinkedList;
import java.util.List;

@ResponseMessageHandler(GetHistoryLogResponseMessageHandler.class)
public class GetHistoryLogResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -530357545252563458L;

    private byte[] historyBytes;

    /**
     * One log entry made of a level character, a numeric timestamp and the message text; it is a
     * nested type, separate from the top-level LogMessage class in this package.
     */
    public static class LogMessage {
        private char level;
        private long timestamp;
        private String message;

        public char getLevel() {
            return level;
        }

        public void setLevel(char level) {
            this.level = level;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "LogMessage [level=" + level + ", timestamp=" + timestamp + ", message=" + message + "]";
        }
    }

    private List<LogMessage> messages;

    public GetHistoryLogResponseMessage() {
        // Each constructor reaches this line, so messages is never null after construction and
        // starts empty.
        messages = new LinkedList<LogMessage>();
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this();
        this.historyBytes = historyBytes;
    }

    public void setHistoryBytes(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public byte[] getHistoryBytes() {
        return historyBytes;
    }

    public List<LogMessage> getMessages() {
        return messages;
    }

    @Override
    public void fromObject(Object o) {
        // Only historyBytes is taken from o, and this cast throws ClassCastException if o is
        // another type.
        GetHistoryLogResponseMessage msg = (GetHistoryLogResponseMessage) o;
        this.historyBytes = msg.historyBytes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // When bytes are present, the formatted size of the array is appended; when there are
        // none, fileSizeString stays null and string concatenation appends the text null.
        String fileSizeString = null;
        if (this.historyBytes != null) {
            fileSizeString = Formatter.getFileSizeString(Long.valueOf(historyBytes.length));
        }
        return super.toString() + fileSizeString;
    }

    public void addLogMessage(LogMessage logMessage) {
        this.messages.add(logMessage);
    }

}
