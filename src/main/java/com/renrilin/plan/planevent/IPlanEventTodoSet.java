package com.renrilin.plan.planevent;

import com.renrilin.io.FileLockException;
import com.renrilin.shareplan.planevent.IPlanEvent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Interface that describes the plan event todo set. This interface allows the todo set implementation to be swapped.
 */
public interface IPlanEventTodoSet {
  public PlanEventTodoSet open() throws FileNotFoundException, FileLockException, IOException;

  public void close();

  public boolean delete();

  public void addPlanEvent(IPlanEvent planEvent) throws IOException;

  /**
   * 
   * @param eventIndex a plan event
   * @return the next plan event todo
   * @throws IOException
   */
  public IPlanEvent getNextEventTodo(IPlanEvent eventIndex) throws IOException;

  public boolean removeEventTodo(IPlanEvent eventIndex) throws IOException;

  public boolean removeEventTodo(EventIndex eventIndex) throws IOException;

  public int getNumEntries();
}
