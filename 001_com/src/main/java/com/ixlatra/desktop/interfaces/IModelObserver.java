package com.ixlatra.desktop.interfaces;

/**
 * This interface allows the UI to interact with the Model. This would allow an object to observe the model
 * even if it was not a part of the Model.
 */
public interface IModelObserver {

}
