/*
 * Runs the version command through a CLI executor built from CommonCommand and checks its output
 * and its errors. The first test formats a given number, passes the text in parentheses to
 * CPVersionToLong's main while capturing standard output, and expects the same number back. The
 * argument-free form must then name the running version. The second test sends two commands in one
 * string and expects a usage error and then an unknown-command error.
 */
package com.ixlatra.common.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.util.CPVersionToLong;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionCommandTest {

    private final CliExecutor executor = CliExecutor.buildFromClass(null, CommonCommand.class);

    @Test
    void versionIsFormattedAndParsedBack() throws Exception {
        final String shown = (String) executor.runAll("version 1244688987125").get(0).getResult();
        assertTrue(shown.startsWith("1244688987125 ("), shown);

        // The converter's main prints its result, so standard output is swapped for a buffer, and
        // the finally block puts the old stream back even if main throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream parsed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(parsed, true));
        try {
            // The shown text starts with 13 digits, a space and an opening parenthesis, so index
            // 15 skips those and the end bound drops the closing parenthesis, leaving only the
            // formatted part.
            CPVersionToLong.main(new String[] { shown.substring(15, shown.length() - 1) });
        } finally {
            System.setOut(out);
        }
        assertEquals("1244688987125", parsed.toString().trim());

        final CommandResult running = executor.runAll("version").get(0);
        assertNull(running.getError());
        assertTrue(((String) running.getResult()).contains(CPVersion.getVersion() + " ("));
    }

    @Test
    void badArgumentAndUnknownCommandGiveErrors() {
        // Commands separated by a comma give one result each, in order.
        final List<CommandResult> results = executor.runAll("version abc, nosuch.command");
        assertEquals(CPErrors.Command.USAGE, results.get(0).getError());
        assertEquals(CPErrors.Command.UNKNOWN, results.get(1).getError());
    }
}
