/*
 * Reads the first argument as a case-insensitive "create" or "show" subcommand and passes the
 * remaining arguments to a matching helper. The helpers build, wrap or decode data keys, and each
 * writes a "(checksum)  encoded" line or an error into the shared result. Because the result is
 * kept in an instance field, execute must store it before any helper runs. An instance therefore
 * serves one call at a time.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;
import com.renrilin.utils.XSSFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataKeyCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(DataKeyCommand.class);

    public static interface SubCommand {
        String CREATE = "create";
        String SHOW = "show";
    }

    /**
     * This field is assigned at the start of every execute call, and show, create and
     * createDataKeyUsingPassphrase all write to it.
     */
    private CommandResult result;

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        this.result = result;

        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        final String cmd = args[0];
        // This is a view starting at index 1. For example, {"show","abc","pw"} gives ["abc","pw"].
        // Parameters after the second are never read.
        List<String> params = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : new ArrayList<String>();

        if (SubCommand.CREATE.equalsIgnoreCase(cmd)) {
            create(params);
        }
        else if (SubCommand.SHOW.equalsIgnoreCase(cmd)) {
            show(params);
        }
        else {
            result.setUsageError();
        }
    }

    /**
     * With one parameter, the value is decoded as a plain data key. With two, the first is parsed
     * as a secure key property and unlocked with the second. A null key from getDataKey means the
     * password did not match.
     */
    private void show(final List<String> params) {
        if (params.isEmpty()) {
            result.setUsageError();
        }
        else if (params.size() == 1) {
            // without password, assume unencrypted
            String dataKeyEncoded = params.get(0);
            DataKey dataKey = new DataKey(dataKeyEncoded);
            result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
        }
        else {
            // with password, verify against password
            String secureDataKeyEncoded = params.get(0);
            String password = params.get(1);
            SecureDataKey secureDataKey = SecureDataKey.fromProperty(secureDataKeyEncoded);
            DataKey dataKey = secureDataKey.getDataKey(password);
            if (dataKey != null) {
                result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
            }
            else {
                result.setError(CPErrors.Login.INVALID_PASSWORD);
            }
        }
    }

    /**
     * With no parameters, a fresh DataKey is generated. One parameter is treated as a passphrase.
     * With two, a first value of "legacy" makes the second a file path to read the passphrase
     * from. Any other first value is an encoded key, which is wrapped with the password, and the
     * SecureDataKey's checksum and property form are printed.
     */
    private void create(final List<String> params) {
        if (params.isEmpty()) {
            DataKey dataKey = new DataKey();
            result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
        }
        else if (params.size() == 1) {
            createDataKeyUsingPassphrase(params.get(0), false);
        }
        else {
            String dataKeyEncoded = params.get(0);
            String password = params.get(1);

            if ("legacy".equalsIgnoreCase(dataKeyEncoded)) {
                // In the legacy branch the value held in password is used as a file path, not as a
                // password.
                createDataKeyUsingPassphrase(params.get(1), true);
            }
            else {
                DataKey dataKey = new DataKey(dataKeyEncoded);
                SecureDataKey secureDataKey = SecureDataKey.create(dataKey, password);
                result.setResult("(" + secureDataKey.getChecksum().toString() + ")  " + secureDataKey.toProperty());
            }
        }
    }

    /**
     * In legacy mode the passphrase text comes from reading the file at the given path; otherwise
     * the argument is run through XSSFilter.text. The text is then turned into UTF-8 bytes and
     * passed through DataKey.extendOrTrim before the key is built. Any Throwable is logged and
     * reported as a system error.
     */
    private void createDataKeyUsingPassphrase(final String passphrase, final boolean legacy) {
        try {
            String txt = legacy ? FileUtility.readTextFile(passphrase) : XSSFilter.text(passphrase);
            byte[] bytes = Utf8.getBytes(txt);
            bytes = DataKey.extendOrTrim(bytes, true);
            DataKey dataKey = new DataKey(bytes);

            result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
        }
        catch (Throwable e) {
            log.warn("Unable to create data key from pass-phrase via CLI", e);
            result.setError(CPErrors.Global.SYSTEM);
        }
    }
}
