/*
 * Holds a list of history message strings in a thread-safe list. Construction registers the
 * instance statically so other code can reach it through getInstance.
 */
package com.ixlatra.desktop.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HistoryModel extends Model {
    private static final Logger log = LoggerFactory.getLogger(HistoryModel.class);

    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    // ---------------------------------------- SINGLETON ----------------------------------------

    public HistoryModel() {
        // Each construction replaces the shared instance, so getInstance returns the last one
        // built.
        self = this;
    }

    private static HistoryModel self;

    public static HistoryModel getInstance() {
        assert self != null : "Unable to get HistoryModel, instance not created yet.";
        return self;
    }

    // ----------------------------- MUTATORS ----------------------------

    public void clear() {
        messages.clear();
        notifyUpdate();
    }

    public void setMessages(Collection<String> messages) {
        this.messages.clear();
        // Replaces the whole list and logs its size, but does not notify observers, unlike clear.
        this.messages.addAll(messages);
        log();
    }

    // --------------------------- GETTERS AND SETTERS ------------------------

    public List<String> getMessages() {
        // Returns a snapshot copy, so callers can iterate or change it without touching the shared
        // list.
        return new ArrayList<String>(this.messages);
    }

    // -------------------------------- UTILS --------------------------------

    public void log() {
        final String cls = getClass().getSimpleName();
        log.info(cls + ".messages=" + messages.size());
    }

}
