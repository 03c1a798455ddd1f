/*
 * Answers a request for migration files. On a CPService with migration enabled, USMT as the tool
 * and a Windows host, it sends a UsmtFilesRequestMessage to the CPC. The message carries the
 * model's latest stored file timestamp. Any other tool or platform is only logged. An app that is
 * not a CPService gets an UNKNOWN command error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.MigrationToolType;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class MigrationRequestConfigFilesCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(MigrationRequestConfigFilesCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        if (app instanceof CPService) {
            CPService cpService = (CPService) app;
            MigrationConfig mc = cpService.getConfig().migrationConfig;

            // With migration disabled, nothing is sent or logged and the result stays untouched.
            if (mc.migrationEnabled.getValue()) {

                // The tool setting is a string, so it is compared with the enum constant's name.
                if (mc.migrationToolType.getValue().equals(MigrationToolType.USMT.name()) && SystemProperties.isOs(Os.Windows)) {
                    Long latestStoredFileTimestamp = cpService.getModel().getMigrationLatestStoredFileTimestamp();
                    SystemMigrationMessages.UsmtFilesRequestMessage.Builder builder = SystemMigrationMessages.UsmtFilesRequestMessage.newBuilder();
                    // When the model has no stored timestamp, the field is left unset on the
                    // message.
                    if (latestStoredFileTimestamp != null) {
                        builder.setLatestStoredFileTimestamp(latestStoredFileTimestamp);
                    }
                    // The message is wrapped by ProtoFactory and addressed to the CPC peer. A
                    // successful send sets no result value.
                    cpService.getPeer().sendMessage(cpService.getPeer().getCPC(), ProtoFactory.wrapMessage(builder.build()));
                } else {
                    log.info("Ignoring request for migration files from authority due to incorrect tool/platform; tool={}, os={}",
                             mc.migrationToolType.getValue(), SystemProperties.getOs().name());
                }
            }

        } else {
            result.setError(CPErrors.Command.UNKNOWN);
        }
    }

}
