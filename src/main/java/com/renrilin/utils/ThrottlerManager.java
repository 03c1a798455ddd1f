package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

/**
 * Limits how much of each cycle its workers run: with a cycle of 1000 ms and a run duration of 200
 * ms, a worker that calls {@link ThrottlerInstance#throttle()} often runs about 200 ms and then
 * sleeps out the rest of each second. Until a run duration is set, nothing is slowed.
 */
public class ThrottlerManager {

    private final long cycleDuration;
    private volatile long runDuration;

    public ThrottlerManager(long cycleDuration) {
        this.cycleDuration = cycleDuration;
        this.runDuration = cycleDuration;
    }

    public void setRunDuration(long runDuration) {
        this.runDuration = runDuration;
    }

    public String getInfo() {
        return "runDuration=" + this.runDuration + "ms of cycleDuration=" + this.cycleDuration + "ms";
    }

    /**
     * @return a throttle for one worker, which keeps its own cycle
     */
    public ThrottlerInstance getInstance() {
        return new ThrottlerInstance();
    }

    public class ThrottlerInstance implements Control {

        private volatile long cycleStart;

        /**
         * Sleeps out the rest of the cycle once this worker has run for the run duration in it.
         */
        public void throttle() {
            long now = System.currentTimeMillis();
            long elapsed = now - this.cycleStart;
            if (elapsed < 0 || elapsed >= ThrottlerManager.this.cycleDuration) {
                this.cycleStart = now;
                return;
            }
            if (elapsed >= ThrottlerManager.this.runDuration) {
                try {
                    Thread.sleep(ThrottlerManager.this.cycleDuration - elapsed);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                this.cycleStart = System.currentTimeMillis();
            }
        }

        @Override
        public void check() throws ControlException {
            throttle();
        }

        public long getRunDuration() {
            return ThrottlerManager.this.runDuration;
        }

        public String getInfo() {
            return ThrottlerManager.this.getInfo();
        }
    }
}
