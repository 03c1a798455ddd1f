/*
 * Contract every destinations tab control must meet for DestinationsPanel's selection and hide
 * logic.
 */
package com.ixlatra.desktop.task.destinations;

public interface IDestinationsTab {
    void selectComputer(long guid);

    boolean hide();

    boolean hasComputer(long guid);
}
