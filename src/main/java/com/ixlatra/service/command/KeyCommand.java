/*
 * Manages the data security key. "show", the default, returns the current key. create, generate
 * and import build a new custom DataKey, and private selects a password-protected type. These four
 * then hand the chosen type to the CPC through sendSecurityKeyType rather than changing the model
 * here. export writes the encoded key to a file and returns with no result value.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class KeyCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(KeyCommand.class);

    public interface KeyParams {
        String CREATE = "create";
        String GENERATE = "generate";
        String IMPORT = "import";
        String EXPORT = "export";
        String SHOW = "show";
        String PRIVATE = "private";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        final ServiceModel svcModel = app.getModel();
        // With no arguments the command shows the key.
        final String param = (args.length > 0) ? args[0] : KeyParams.SHOW;
        SecurityKeyType dataKeyType = null;
        DataKey customDataKey = null;
        String secureDataKeyPassword = null;
        if (param.equalsIgnoreCase(KeyParams.SHOW)) {
            dataKeyType = svcModel.getSecurityKeyType();
            final DataKey dataKey = svcModel.getDataKey();
            log.info("SecurityKey (" + dataKeyType.name() + ") shown");
            result.setResult(dataKey);
            return;
        } else if (param.equalsIgnoreCase(KeyParams.CREATE) && (args.length > 1)) {
            dataKeyType = SecurityKeyType.CustomKey;
            // Builds the custom key from the text given in args[1].
            customDataKey = new DataKey(args[1]);
        } else if (param.equalsIgnoreCase(KeyParams.GENERATE)) {
            dataKeyType = SecurityKeyType.CustomKey;
            customDataKey = new DataKey();
        } else if (param.equalsIgnoreCase(KeyParams.IMPORT) && (args.length > 1)) {
            try {
                final byte[] bytes = FileUtility.readBytes(args[1]);
                // A missing or empty file gives a system error instead of an empty key.
                if ((bytes != null) && (bytes.length > 0)) {
                    dataKeyType = SecurityKeyType.CustomKey;
                    // The bytes are decoded with the platform default charset.
                    customDataKey = new DataKey(new String(bytes));
                } else {
                    result.setSystemError();
                    return;
                }
            } catch (final Throwable e) {
                log.warn("Unable to import key from " + args[1] + ", " + e.getMessage(), e);
                result.setSystemError();
                return;
            }
        } else if (param.equalsIgnoreCase(KeyParams.EXPORT) && (args.length > 1)) {
            final DataKey dataKey = svcModel.getDataKey();
            // Export requires an existing key. The encoded text is written as bytes in the
            // platform default charset.
            if (svcModel.dataKeyExists()) {
                try {
                    FileUtility.writeBytes(args[1], dataKey.encode().getBytes());
                    return;
                } catch (final Throwable e) {
                    log.warn("Unable to export key to " + args[1] + ", " + e.getMessage(), e);
                    result.setSystemError();
                    return;
                }
            } else {
                result.setSystemError();
                return;
            }
        } else if (param.equalsIgnoreCase(KeyParams.PRIVATE) && (args.length > 1)) {
            // The password travels to the CPC without a custom key, so the log below shows
            // newKey=false.
            dataKeyType = SecurityKeyType.PrivatePassword;
            secureDataKeyPassword = args[1];
        } else {
            result.setUsageError();
            return;
        }

        if (dataKeyType != null) {
            // dataKeyType is set on every branch that reaches this point, so the send always runs
            // there.
            log.info("Send SecurityKeyType to CPC, type=" + dataKeyType.name() + ", newKey=" + (customDataKey != null));
            app.getPeer().sendSecurityKeyType(dataKeyType, secureDataKeyPassword, null, null, customDataKey, null);
        } else {
            result.setUsageError();
            return;
        }
    }

}
