/*
 * Command-line client that connects to the service at a given host, sends its remaining arguments
 * joined as one command, and exits. The constructor stores the command before calling connect, so
 * the command is set before any connection callback can use it. On connect the command is sent and
 * the process exits through System.exit; on disconnect a failure is logged and it exits too. A
 * shutdown hook stops the client and halts the JVM.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.List;

/**
 * Console App sends a simple command line to the service and exits.
 */
public class ConsoleApp extends UIClient implements IClientReceiver {

    private static final Logger log = LoggerFactory.getLogger(ConsoleApp.class);

    private final String commands;

    /**
     * Creates a console app which will contact the passed location and execute the commands
     */
    public ConsoleApp(String commands, ILocation location) throws IOException {
        super(ConsoleApp.class.getSimpleName(), null, location);
        this.commands = commands;
        connect(IServiceMessage.class);
    }

    public static void main(String args[]) {
        String host = args[0];
        List<String> commandList = ArrayUtils.asList(args);
        // Removes the host so only the command words remain; with no arguments at all, args[0]
        // throws before the try below and the program ends with that exception.
        commandList.remove(0);
        String commands = LangUtils.toString(commandList);
        final Location loc = new Location(host);
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STARTED ***");
        log.info("Connecting to " + CPService.class.getSimpleName() + " on " + loc.getFullAddress());
        try {
            final ConsoleApp app = new ConsoleApp(commands, new Location(host));

            // --- Install a Shutdown Hook to stop the client and halt when the process is being killed
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        app.stop();
                        // The two-second pause gives stop time to finish; halt then ends the
                        // process at once, whereas calling System.exit from inside a shutdown hook
                        // would block.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e1) {
                    }
                    Runtime.getRuntime().halt(0);
                }
            });
        } catch (Exception e) { // catch everything!!
            e.printStackTrace();
        }
    }

    public void stopApp() {
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STOPPED ***");
        System.exit(0);
    }

    @Override
    public void connected() {
        sendCommand(this.commands);
        // The process exits as soon as sendMessage returns, with no reply awaited.
        stopApp();
    }

    private void sendCommand(String cmd) {
        log.info("Sent '" + cmd + "' to service.");
        sendMessage(new CommandMessage(cmd));
    }

    @Override
    public void disconnected() {
        log.warn("FAILED to connect to " + getLocation().getFullAddress());
        stopApp();
    }

    /**
     * Replies are ignored, because the process exits right after the command is sent.
     */
    @Override
    public void receiveMessage(IMessage message) {
    }

}
