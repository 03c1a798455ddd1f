/*
 * On every check, calls notifyUpdate on each registered Model, so registered models are
 * re-announced to their observers once a minute.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.model.Model;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModelNotifyPoller implements ISystemCheck {

    private final Set<Model> models = Collections.synchronizedSet(new HashSet<Model>());

    /**
     * 60000 ms, which is one minute between checks.
     */
    private static final long DELAY = 60000L;

    public void add(Model model) {
        // Backed by a set, so adding the same model twice still gives one notification per check.
        models.add(model);
    }

    public void remove(Model model) {
        models.remove(model);
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        for (Model m : models) {
            m.notifyUpdate();
        }
        return true;
    }

}
