package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * A command line for the service's CliExecutor; the service answers with a CommandResponseMessage.
 */
@ResponseType(CommandResponseMessage.class)
public class CommandMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 4418402474716412371L;

    private String command;

    public CommandMessage() {
    }

    public CommandMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void fromObject(Object o) {
        this.command = ((CommandMessage) o).command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + command;
    }
}
