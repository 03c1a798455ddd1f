package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;

public class Pool {
  private static final Logger log = LoggerFactory.getLogger(Pool.class);

  public static interface Poolable {
    public Object getCopy() throws Exception;
  }

  public class TimeoutException extends RuntimeException {
    private static final long serialVersionUID = 6538203984417738198L;
    public TimeoutException() { super("Pool timed out waiting for available items"); }
  }

  private final Stack<Poolable> pool = new Stack<Poolable>();
  private final Poolable item;
  private final int maxSize;
  private int checkedOut;

  public Pool(Poolable item) {
    this(item, 1);
  }

  public Pool(Poolable item, int initSize) {
    this(item, initSize, Integer.MAX_VALUE);
  }

  /**
   * Build a pool with an initial number of copies of the item. The initial number must be at least 1.
   */
  public Pool(Poolable item, int initSize, int maxSize) {
    if (initSize < 1) { throw new RuntimeException("Initial size must be AT LEAST 1!"); }
    if (initSize > maxSize) { throw new RuntimeException("Initial size LARGER than maximum size!"); }

    this.item = item;
    this.maxSize = maxSize;
    // The item itself is the first pooled entry, and copies are always made from it, so it may be
    // handed out like any copy.
    pool.push(item);

    // We've already added one
    grow(initSize - 1);
  }

  public void grow(int number) {
    synchronized (this) {
      // The total counts items on the stack plus items checked out; retired items count in
      // neither, which frees room to grow again.
      int total = pool.size() + checkedOut;
      if ((total + number) > maxSize) {
        // Clamps the request so the pool never exceeds maxSize; with maxSize 5, 3 pooled and 1
        // out, a request for 4 becomes 1.
        number = maxSize - total;
      }

      if (log.isTraceEnabled()) {
        log.trace("grow(): number=" + number + ", total=" + total + ", maxSize=" + maxSize + ", checkedOut="
            + checkedOut);
      }

      for (int i = 0; i < number; i++) {
        Poolable copy = null;

        // A failed or null copy is skipped rather than retried, so the pool may end up smaller
        // than requested.
        try {
          copy = (Poolable) item.getCopy();
        } catch (Exception e) {
          // Just swallow it.
          log.warn("Pool: Exception making a copy...ignoring" + e, e);
          continue;
        }

        if (copy != null) {
          pool.push(copy);
          // One notify per pushed copy wakes at most one waiter for each new item.
          this.notify();
        }
      }
    }
  }

  public void checkin(Poolable returnedItem) {
    // This check and decrement run inside the monitor, so concurrent checkins see a consistent
    // checkedOut.
    synchronized (this) {
      if (checkedOut == 0) {
        log.error("Checkin with pool size 0!! - returnedItem="
            + returnedItem);
      } else {
        checkedOut--;
        pool.push(returnedItem);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("checkin(): checkedOut=" + checkedOut);
    }

    // Possibly notify something that something is waiting on this
    synchronized (this) {
      this.notify();
    }
  }

  /**
   * Wait an indefinite amount of time until an available item is ready in the pool.
   */
  public Object checkout() {
    return (checkout(0));
  }

  /**
   * @param waitPeriod, delay in milliseconds to wait on pooled item; 0 waits indefinitely
   * @return object to check out of pool
   */
  public Object checkout(long waitPeriod) {
    synchronized (this) {
      if (pool.isEmpty()) {
        // Below the cap a new copy is made on demand; if the copy fails, pop on an empty stack
        // throws EmptyStackException.
        if ((pool.size() + checkedOut) < maxSize) {// Grow the pool
          grow(1);
        } else {// Pool is at max size
          while (pool.isEmpty()) {
            try {
              log.warn("\n\n\n ******* checkout(): empty...waiting!");

              // A zero waitPeriod waits with no timeout; any positive period throws after one wait
              // if no item arrived, even after a spurious wakeup.
              wait(waitPeriod);
              if ((waitPeriod > 0) && pool.isEmpty()) {
                throw new TimeoutException();
              }
            } catch (InterruptedException ie) {
              // Swallow it.
              Thread.interrupted();
            }
          }
        }
      }

      if (log.isTraceEnabled()) {
        log.trace("checkout(): total=" + (pool.size() + checkedOut) + ", pool size=" + pool.size() + ", maxSize="
            + maxSize + ", checkedOut=" + checkedOut);
      }

      Poolable popped = pool.pop();
      checkedOut++;
      return (popped);
    }
  }

  public void retire() {
    synchronized (this) {
      // A retired item leaves the count for good, so the pool may grow a replacement up to
      // maxSize.
      if (checkedOut == 0) {
        log.error("Retire with pool size 0!!");
      } else {
        checkedOut--;// retires for good
      }
    }
  }

  /**
   * Returns the items currently held in the pool.
   * 
   * @return Enumeration of all the pooled
   */
  public Enumeration<Poolable> getAllPooled() {
    // The enumeration reads the live stack and only covers items not checked out.
    return (pool.elements());
  }

  private static class TestItem implements Poolable {
    public String data;

    public Object getCopy() {
      TestItem copy = new TestItem();
      copy.data = this.data;
      return (copy);
    }

    @Override
    public String toString() {
      return ("" + hashCode());
    }
  }

  private static class TestThread implements Runnable {
    private final String name;
    private final Pool pool;

    public TestThread(String name, Pool pool) {
      this.name = name;
      this.pool = pool;
    }

    public void run() {
      TestItem item;

      try {
        item = (TestItem) pool.checkout(5000);
        System.out.println("Thread[" + name + "]: got an item from the pool - item=" + item);

        System.out.println("Thread[" + name + "]: Hit enter to check item in...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();

        System.out.println("Thread[" + name + "]: Checking item into pool");
        pool.checkin(item);
      } catch (TimeoutException e) {
        System.out.println("Thread[" + name + "]: Timeout waiting for an item!!");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void main(String[] args) {
    TestItem item = new TestItem();
    item.data = "data";

    // Three threads share one item with maxSize 1, so two wait; a thread still waiting after 5
    // seconds reports a timeout.
    Pool pool = new Pool(item, 1, 1);
    new Thread(new TestThread("test1", pool)).start();
    new Thread(new TestThread("test2", pool)).start();
    new Thread(new TestThread("test3", pool)).start();
  }
}
