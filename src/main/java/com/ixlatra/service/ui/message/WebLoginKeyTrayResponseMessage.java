/*
 * String message whose value is stored as a small JSON object that reports success, the error name
 * and, on success, the web login key. The setValue override routes each value through
 * toJSONString. The addError methods record the error and then call setValue(null), so the stored
 * JSON reflects the error state as it stood at the most recent setValue call.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;

import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONWriter;

public class WebLoginKeyTrayResponseMessage extends StringMessage implements IJsonTrayMessage, IServiceResponseMessage {
    private static final Logger log = LoggerFactory.getLogger(WebLoginKeyTrayResponseMessage.class);

    private static final long serialVersionUID = 1534763503661398611L;

    private CPErrors.Error error = null;

    @Override
    public void setValue(String value) {
        // Example: with no error set, setValue("abc") stores
        // {"success":true,"error":null,"webLoginKey":"abc"}.
        super.setValue(toJSONString(value));
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public boolean isSuccess() {
        return (error == null);
    }

    @Override
    public IServiceResponseMessage addError(Enum error, String... params) {
        // The error has to be recorded before setValue runs, because toJSONString reads isSuccess
        // to choose between writing the key and writing the error name.
        this.error = new CPErrors.Error(error, params);
        setValue(null); // reply without a value
        return this;
    }

    @Override
    public IServiceResponseMessage addError(CPErrors.Error error) {
        this.error = error;
        setValue(null); // reply without a value
        return this;
    }

    @Override
    public boolean isError(Enum e) {
        // Returns false when called on a successful message, since error is null then.
        return error != null && error.getId().equals(e);
    }

    private String toJSONString(String key) {
        final StringWriter w = new StringWriter();
        final JSONWriter j = new JSONWriter(w);

        try {
            j.object();

            j.key("success").value(isSuccess());
            // On failure this writes the error's enum constant name; on success the key is written
            // with a null value.
            j.key("error").value(!isSuccess() ? error.getId().name() : null);

            if (isSuccess()) {
                j.key("webLoginKey").value(key);
            }

            j.endObject();

        } catch (JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            return "{\"success\":false,\"error\":SYSTEM}";

        } finally {
            // Closing a StringWriter has no effect on its buffer, so w.toString() below still
            // returns the text that was built.
            IOUtil.close(w);
        }

        return w.toString();
    }

}
