package com.renrilin.watcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Manages a bunch of system checks and runs them periodically. setCheckDelay() indicates how long to wait between
 * wake/check calls. Adding a check starts the watcher if it is not already started, and the check is scheduled
 * right away.
 */
@Deprecated
public class SystemWatcher {

  private static final Logger log = LoggerFactory.getLogger(SystemWatcher.class);

  private static Monitor monitor = new Monitor();

  /** List of checks to manage. */
  private static List<Entry> checks = new ArrayList<>();

  private static Worker worker = new Worker();

  private static long checkDelay = 60000L; // 1 min
  private static boolean started = false;

  /** These methods can be used to manage the worker thread. */
  public static void start() {
    synchronized (monitor) {
      if (!started) {
        // The flag is set before the thread starts and is never cleared by stop(), so after a stop
        // a later start() call does nothing.
        started = true;
        worker.start();
      }
    }
  }

  public static void stop() {
    synchronized (monitor) {
      if (started) {
        worker.stop();
      } else {
        log.warn("Attempting to stop and SystemWatcher NOT started!");
      }// end if
    }// end sync
    log.info("SystemWatcher stopped.");
  }

  /** Set the time delay in between the worker checks. */
  public static void setCheckDelay(long checkDelay) {
    SystemWatcher.checkDelay = checkDelay;
    // Only the new delay value is written here. The waiting thread picks it up after its current
    // wait ends.
    worker.wakeup();
  }// end

  /**
   * Add a check to be managed by the watcher, start() the watcher if it is not already started and schedule the
   * check.
   */
  public static void addSystemCheck(ISystemCheck systemCheck) {
    synchronized (monitor) {
      // A new entry is scheduled at construction, so its first run waits one full check delay.
      checks.add(new Entry(systemCheck));

      // Make sure that we are started after adding a check.
      if (!started)
        start();
    }// end sync
  }

  /** Remove a check from the watcher. */
  public static void removeSystemCheck(ISystemCheck systemCheck) {
    if (systemCheck == null) return;
    synchronized (monitor) {
      for (Iterator<Entry> iterator = checks.iterator(); iterator.hasNext();) {
        Entry entry = iterator.next();
        // Only the first matching entry is removed, so a check added twice needs two removals.
        if (entry.check.equals(systemCheck)) {
          iterator.remove();
          break;
        }// end if
      }// end for all entries
    }// end sync
  }


  /** Run through all of the checks and perform each one that is due. */
  private static void runCheck() {
    // Collection to hold our entries to be checked.
    Collection<Entry> toCheck = new ArrayList<>();

    synchronized (monitor) {
      // Get the timestamp when we grab the checks to be performed.
      long now = System.currentTimeMillis();

      // Build a collection of checks to be performed.
      for (Iterator<Entry> iter = checks.iterator(); iter.hasNext();) {
        Entry entry = iter.next();
        try {
          // If it is scheduled, see if its delay has passed since it was scheduled.
          if (entry.isScheduled()) {
            long delay = entry.check.getDelay();
            if (now - entry.scheduledTz >= delay) {
              // Unscheduled under the lock, so a second runCheck pass cannot pick up the same
              // entry while it is running.
              entry.unSchedule();
              toCheck.add(entry);
            }// end if

          }
          // If it wasn't scheduled, remove it.
          else {
            // Entries left unscheduled by a previous false or throwing performCheck are dropped
            // here, on the next pass.
            iter.remove();
          }// end if
        } catch (Throwable e) {
          // Something went wrong getting the delay of this check.
          log.error("Unexpected Throwable getting system check delay! " + e + ", entry=" + entry, e);
        }// end try-catch
      }// end for all entries
    }// end sync

    // Loop through all of the entries in the toCheck list and check each
    // one.
    for (Entry entry : toCheck) {
      // Run the check for this entry.
      try {
        // If the performCheck() method returns true, then we schedule the
        // next check for this entry.
        long start = System.currentTimeMillis();
        // Returning false, or throwing, ends the check. It is never rescheduled and will be
        // removed.
        if (entry.check.performCheck()) entry.schedule();
        long duration = System.currentTimeMillis() - start;
        if (duration > 5000L) {
          log.debug("System check took > 5s. duration(ms)=" + duration + ", check=" + entry.check);
        }
      } catch (Throwable e) {
        // Something went wrong with this check.
        log.error("Unexpected Throwable performing system check! " + e + ", check=" + entry.check, e);
      }// end try-catch
    }// end for all 'to be checked' entries
  }// end method

  /** Output to the log the status of each check. */
  public static void log() {
    synchronized (monitor) {
      log.info("SystemWatcher.checkDelay=" + checkDelay);
      log.info("SystemWatcher.checks(" + checks.size() + ")=" + checks);
    }// end sync
  }// end method

  /**
   * The number of checks that this watcher is performing.
   */
  public static int getNumChecks() {
    // Read without the lock, so the count may be stale.
    return checks.size();
  }


  private static class Monitor {
  }

  /** Entry to manage state for a SystemCheck. */
  private static class Entry {

    /** The time at which this check was last scheduled. */
    private long scheduledTz = 0L;

    /** boolean to indicate whether this check is scheduled or not. */
    private boolean scheduled = false;

    /** The system check we're watching. */
    private final ISystemCheck check;

    public Entry(ISystemCheck check) {
      this.check = check;
      schedule();
    }

    public boolean isScheduled() {
      return scheduled;
    }

    public void schedule() {
      scheduled = true;
      scheduledTz = System.currentTimeMillis();
    }

    public void unSchedule() {
      scheduled = false;
    }

    @Override
    public String toString() {
      return "Entry [scheduledTz=" + scheduledTz + ", scheduled=" + scheduled + ", check=" + check + "]";
    }

  }

  private static class Worker extends AWorker {
    public Worker() {
      super("SystemWatcher");
    }

    @Override
    protected void doWork() throws Exception {
      runCheck();
    }

    @Override
    protected void delay() throws InterruptedException {
      // The extra wait lets wakeup() cut the pause short when setCheckDelay changes it.
      super.delay();
      synchronized (this) {
        wait(checkDelay);
      }// end sync
    }

    @Override
    protected boolean handleException(Throwable e) {
      log.warn("Exception in system watcher worker " + e, e);
      // Returning true treats the exception as handled, so the worker is expected to keep running.
      return true;
    }

    @Override
    public void start() {
      super.start(true);
    }
  }

}
