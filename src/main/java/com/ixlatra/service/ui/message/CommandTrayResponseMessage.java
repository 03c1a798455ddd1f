/*
 * Tray response that stores a JSON document as its string value. setResults writes a success
 * envelope: success is true, error is null, and results is an array. Each array item holds a
 * result's success flag, its error enum name or null, and its result as text. addError writes a
 * failure object holding the given enum's name. Each call replaces the stored value.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

public class CommandTrayResponseMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = 1982091285943298111L;

    private static final Logger log = LoggerFactory.getLogger(CommandTrayResponseMessage.class);

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setResults(List<CommandResult> results) {
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            j.object();
            j.key("success").value(true);
            // At the top level a results reply always reports success with a JSON null error;
            // failures show only inside each result.
            j.key("error").value(null);
            j.key("results").array();
            for (CommandResult result : results) {
                j.object();
                j.key("success").value(result.isSuccess());
                j.key("error").value(result.getError() != null ? result.getError().name() : null);
                // String.valueOf turns a null result into the text "null" instead of a JSON null.
                j.key("result").value(String.valueOf(result.getResult()));
                j.endObject();
            }
            j.endArray();
            j.endObject();
        } catch (JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            setValue("{\"success\":false,\"error\":SYSTEM}");
        } finally {
            // Closing a StringWriter has no effect on its buffer, so w.toString() still returns
            // the written text after the finally block.
            IOUtil.close(w);
        }
        setValue(w.toString());
    }

    public void addError(Enum<?> system) {
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            j.object();
            j.key("success").value(false);
            // The error is the enum constant's name(); for example, a constant named SYSTEM gives
            // "error":"SYSTEM".
            j.key("error").value(system.name());
            j.endObject();
        } catch (JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            setValue("{\"success\":false,\"error\":SYSTEM}");
        } finally {
            IOUtil.close(w);
        }
        setValue(w.toString());

    }
}
