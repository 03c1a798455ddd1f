/*
 * Contract for exceptions that carry extra objects, log text and a send-now flag.
 */
package com.renrilin.exception;

import java.util.List;

public interface IDebugException {

    List<Object> getObjects();

    public void addObjects(Object[] objects);

    public String getLogs();

    public void addLogs(String logs);

    public boolean isSendNow();

}
