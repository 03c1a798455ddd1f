/*
 * Response listing command results, sent over HTTP. Its JSON form drops the cls, impl and visible
 * fields wherever they occur in the serialized object.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.util.RestJsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 5251072289375759288L;

    private List<CommandResult> results = new ArrayList<CommandResult>();

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * This replaces the list reference; later changes to the caller's list are seen through
     * getResults.
     */
    public void setResults(List<CommandResult> results) {
        this.results = results;
    }

    public List<CommandResult> getResults() {
        return results;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CommandResponseMessage msg = (CommandResponseMessage) o;
        // fromObject appends to the current list instead of replacing it, so results already held
        // are kept ahead of the copied ones.
        this.results.addAll(msg.getResults());
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().excludeFields("cls", "impl", "visible").create().toJson(this);
    }

}
