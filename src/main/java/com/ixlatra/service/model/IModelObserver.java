/*
 * Callback that receives the Model that changed.
 */
package com.ixlatra.service.model;

public interface IModelObserver {
    public void modelChanged(Model model);
}
