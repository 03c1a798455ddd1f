/*
 * Decodes a log record from bytes into a level, application name, class name, method name and
 * message text. After the superclass's fromBytes has run, fromBytes reads these as successive
 * tokens from the superclass's tokenizer. Its own serialVersionUID doubles as the remote id.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;

/**
 * Message with the level, applicationName, className, methodName, and message of a log message.
 */
public class LogMessage extends TokenMessage implements IMessage {

    private static final long serialVersionUID = -5727235272137234551L;

    private Level level;

    private String applicationName;
    private String className;
    private String methodName;
    private String message;

    public Level getLevel() {
        return level;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        // A null tokenizer returns early and leaves every field as it was.
        if (tokens == null) {
            return;
        }
        // Fields are read in fixed order, so when tokens run out the remaining fields are simply
        // not assigned.
        if (tokens.hasMoreTokens()) {
            String v = tokens.nextToken();
            // Level.toLevel falls back to DEBUG for a name it does not recognise.
            level = Level.toLevel(v);
        }
        if (tokens.hasMoreTokens()) {
            applicationName = tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            className = tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            methodName = tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            message = tokens.nextToken();
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
