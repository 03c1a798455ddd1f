package com.ixlatra.desktop.interfaces;

import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.Model;

/**
 * This interface allows the UI to interact with the Model. This would allow an object to observe the model
 * even if it was not a part of the Model.
 */
public interface IModelObserver {

    /**
     * Called with a model that changed, unless the observer has a handleModelUpdate for that
     * model's class.
     */
    default void modelUpdate(Model model) {
    }

    default void handleModelUpdate(ConfigModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(BackupSetConfigModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(ComputerModel model) {
        modelUpdate(model);
    }
}
