/*
 * Converts the raw history log bytes in a response into structured log messages, one per line.
 * Each line is parsed on its own by parseLogMessageFromString. The raw bytes are then dropped, so
 * only the parsed list stays on the message.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.Time;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class GetHistoryLogResponseMessageHandler extends AResponseMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(GetHistoryLogResponseMessageHandler.class);

    public GetHistoryLogResponseMessageHandler(final CPService app) {
        super(app);
    }

    @Override
    public void handle(final IMessage request, final IHttpMessage response) throws HttpHandlerException {
        final GetHistoryLogResponseMessage logResponseMessage = (GetHistoryLogResponseMessage) response;
        // The bytes are read as UTF-8 text. An empty byte array yields no lines and adds no
        // messages.
        try (final Scanner input = new Scanner(new ByteArrayInputStream(logResponseMessage.getHistoryBytes()), StandardCharsets.UTF_8.name())) {
            while (input.hasNextLine()) {
                final String line = input.nextLine();
                final GetHistoryLogResponseMessage.LogMessage logMsg = parseLogMessageFromString(line);
                logResponseMessage.addLogMessage(logMsg);
            }
        }

        // Clearing the raw bytes after parsing keeps the response from carrying the same log
        // twice.
        logResponseMessage.setHistoryBytes(null);
    }

    /**
     * Expects a level character at index 0, one separator, then a date, a space, a time and a
     * space before the text. For "I D T text", the level is 'I', the message is "text", and "D T "
     * is parsed with the pattern "MM/dd/yy hh:mma".
     */
    private static GetHistoryLogResponseMessage.LogMessage parseLogMessageFromString(final String rawLogMessage) {
        final GetHistoryLogResponseMessage.LogMessage logMessage = new GetHistoryLogResponseMessage.LogMessage();
        try {
            final int dateStartIndex = 2;
            // If no space is found, indexOf gives -1, so the index becomes 0. The later substring
            // may then throw, which the outer catch absorbs.
            final int timeStartIndex = rawLogMessage.indexOf(" ", dateStartIndex) + 1;
            final int messageStartIndex = rawLogMessage.indexOf(" ", timeStartIndex) + 1;

            final char logLevel = rawLogMessage.charAt(0);
            logMessage.setLevel(logLevel);

            final String message = rawLogMessage.substring(messageStartIndex);
            logMessage.setMessage(message);

            final String rawDateTime = rawLogMessage.substring(dateStartIndex, messageStartIndex);
            try {
                final Date date  = Time.parseDateFromString("MM/dd/yy hh:mma", rawDateTime);
                logMessage.setTimestamp(date.getTime());
            } catch (final ParseException e) {
                log.debug("Unable to parse date. date={}, locale={}", rawDateTime, Locale.getDefault());
            }
        } catch (final Exception e) {
            log.debug("Error parsing log message, rawMessage={}", rawLogMessage, e);
        }

        return logMessage;
    }

}
