/*
 * Hands batches of received messages to a fixed pool of worker threads, times each worker's
 * waiting and handling, and watches for workers stuck on one message. start() must run first: it
 * builds numWorkers MessageWorker threads on this queue and only then registers a
 * MessageQueueSystemCheck with SystemWatcher, while close() unregisters it. Each worker delivers a
 * packet's messages to their sessions and adds to its own counters. The check collects and zeroes
 * those counters into one MessageQueueStats. After checkDelay it logs them and interrupts any
 * worker that has been handling one message for an hour or more.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.Counter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.text.DecimalFormat;

/**
 * Packets are queued here, and each MessageWorker is built with this queue as its source.
 */
public class MessageQueue extends Queue<MessageQueuePacket> {
    private static final Logger log = LoggerFactory.getLogger(MessageQueue.class);

    private final String name;
    private final int numWorkers;

    /**
     * Stays null until start() fills it, and performCheck iterates it, which is why the check is
     * registered only at the end of start().
     */
    private MessageWorker[] workers;

    /**
     * Built with this queue so that it can read the queue's name, size and workers array.
     */
    private final MessageQueueSystemCheck systemCheck = new MessageQueueSystemCheck(this);

    MessageQueue(String name, int numWorkers) {
        this.name = name;
        this.numWorkers = numWorkers;
    }

    /**
     * For example, name "in" and numWorkers 3 give the threads MQ-in-0, MQ-in-1 and MQ-in-2, each
     * started before the check is added so that the first check sees a full array.
     */
    void start() {
        workers = new MessageWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            MessageWorker worker = new MessageWorker("MQ-" + name + "-" + i, this);
            workers[i] = worker;
            worker.start();
        }

        SystemWatcher.addSystemCheck(systemCheck);
    }

    /**
     * The queue is closed before the check is removed, and performCheck also returns false once
     * isClosed() is true.
     */
    public void close() {
        super.close();
        SystemWatcher.removeSystemCheck(systemCheck);
    }

    /**
     * Fields without private, such as handling and handlingStartTime, along with message, session
     * and the counters, are read and changed by MessageQueueSystemCheck and MessageQueueStats.
     */
    public static class MessageWorker extends QueueWorker<MessageQueuePacket> {
        // Determine when the worker has STALLED!
        boolean handling = false;
        /**
         * Reset before each delivered message, and the stall check measures elapsed time from it.
         */
        long handlingStartTime = System.currentTimeMillis();
        /**
         * Restarted when handle() ends, so the gap until the next handle() counts as waiting.
         */
        long waitingStartTime = System.currentTimeMillis();

        // These are set prior to calling session.receiveMessage(); message is nulled after handling
        private Session session; // used by the stall check. It is normally the same as in the message!
        private IMessage message;

        // Stats -- these are pulled periodically by the MessageQueueSystemCheck.
        private long handlingTime;
        private long waitingTime;
        /**
         * Counts every message delivered over the worker's life and is never zeroed, unlike
         * numMessagesSinceLast.
         */
        private int totalNumMessages;
        private int numMessagesSinceLast;
        
        // Marks the threads that run a MessageWorker.
        private static final ThreadLocal<Boolean> onWorkerThread = new ThreadLocal<Boolean>() {
            // Threads that never ran MessageWorker.run() read false.
            protected Boolean initialValue() {
                return false;
            }
        };
        
        /**
         * @return True if the caller is running on a MessageWorker thread, otherwise false.
         */
        public static boolean isCurrentAWorkerThread() {
            return onWorkerThread.get();
        }
        
        public MessageWorker(String threadName, MessageQueue queue) {
            super(threadName, queue);
        }

        /**
         * The flag is set before super.run() so that every handle() call on this thread sees true.
         */
        public void run() {
        	onWorkerThread.set(true);
        	super.run();
        }

        /**
         * Delivers the packet's messages in list order. A message with no session is skipped, and
         * a closed session ends the packet early with a break. Any Throwable closes the last
         * session looked at and skips messagesHandled(). In every case the finally block clears
         * handling and message and restarts the waiting clock.
         */
        protected void handle(MessageQueuePacket packet) {
            handling = true;
            // Example: waitingStartTime 10,000 and now 10,250 add 250 ms of waiting.
            waitingTime += System.currentTimeMillis() - waitingStartTime;
            Session s = null;
            try {
                if (log.isInfoEnabled()) {
                    // log how long has it been in queue
                    logEnqueuedTime(packet);
                }

                int numMessages = packet.messages.size();
                for (int i = 0; i < numMessages; i++) {
                    // Stored in the field so that the stall check and getMessageName() can see the
                    // message in progress.
                    message = packet.messages.get(i);
                    s = message.getSession();

                    if (s == null) {
                        log.warn("MessageWorker.handle(): No session for message={}, {}", message, this);
                        continue;
                    } else if (s.isClosed()) {
                        log.info("MessageWorker.handle(): Session is closed! message={}, session={}, {}",
                                new Object[] { message, s, this });
                        // The remaining messages in the packet are not delivered, but
                        // messagesHandled() is still reached.
                        break;
                    }

                    // Set only for messages about to be delivered, so a stall closes the session
                    // actually in progress.
                    session = s;
                    handlingStartTime = System.currentTimeMillis();

                    // The connection's last read time becomes the moment this message's handling
                    // begins.
                    packet.connection.setLastReadTime(handlingStartTime);
                    log.trace("RCVD: {}", message);
                    s.receiveMessage(message);

                    // Example: a start of 5,000 and an end of 6,500 add 1,500 ms, and
                    // logHandlingTime then reports it at its above-1-second tier.
                    long duration = System.currentTimeMillis() - handlingStartTime;
                    handlingTime += duration;
                    totalNumMessages++;
                    numMessagesSinceLast++;

                    if (log.isInfoEnabled()) {
                        // log how long it took to handle
                        logHandlingTime(s, duration);
                    }
                }

                // Reached after the loop ends normally or through the break.
                packet.connection.messagesHandled();

            } catch (Throwable e) {
                // s holds the session of the last message looked at, and it is null when that
                // message had none or no message was reached.
                String msg = "Caught exception handling message(s)!  Closing session=" + s + ", " + this;
                log.error(msg, new DebugException(msg, e));
                if (s != null) {
                    try {
                        s.close();
                    } catch (Throwable t) {
                        // A failure to close is printed and not rethrown, so the finally block
                        // still runs and the worker keeps serving.
                        t.printStackTrace();
                    }
                }

            } finally {
                handling = false;
                message = null;
                waitingStartTime = System.currentTimeMillis();
            }
        }

        /**
         * Logs nothing at 1,000 ms or less, logs at trace above 1 s, at debug above 10 s and at
         * info above 30 s. For example, a packet enqueued 12,000 ms ago is logged at debug.
         */
        private void logEnqueuedTime(MessageQueuePacket packet) {
            long duration = System.currentTimeMillis() - packet.enqueuedTime;

            if (duration > 1000) {
                if (duration > 30000) {
                    log.info(
                            "MW:: Message dequeuing took > 30 seconds - duration(ms)={}, #messages={}, session={}, {}",
                            new Object[] { duration, packet.messages.size(), packet.connection.getSession(), this });
                } else if (duration > 10000) {
                    log.debug(
                            "MW:: Message dequeuing took > 10 seconds - duration(ms)={}, #messages={}, session={}, {}",
                            new Object[] { duration, packet.messages.size(), packet.connection.getSession(), this });
                } else {
                    log.trace(
                            "MW:: Message dequeuing took > 1 second - duration(ms)={}, #messages={}, session={}, {}",
                            new Object[] { duration, packet.messages.size(), packet.connection.getSession(), this });
                }
            }
        }

        /**
         * Logs nothing at 1,000 ms or less. Above 30 s with info enabled it logs at info and
         * includes the message class. Otherwise it logs at debug above 10 s or at trace above 1 s,
         * and both of these need trace enabled.
         */
        private void logHandlingTime(Session s, long duration) {
            if (duration > 1000) {
                if (duration > 30000 && log.isInfoEnabled()) {
                    log.info(
                            "MW:: Message handling took > 30 seconds - duration(ms)={}, sessionId={}, msgType={}, message={}",
                            new Object[] { duration, s.getSessionId(), getMessageName(), getLoggableMessage(message) });
                } else if (duration > 10000 && log.isTraceEnabled()) {
                    log.debug("MW:: Message handling took > 10 seconds - duration(ms)={}, sessionId={}, message={}",
                            new Object[] { duration, s.getSessionId(), getLoggableMessage(message) });
                } else if (log.isTraceEnabled()) {
                    log.trace("MW:: Message handling took > 1 second - duration(ms)={}, sessionId={}, message={}",
                            new Object[] { duration, s.getSessionId(), getLoggableMessage(message) });
                }
            }
        }

        /**
         * Example: a 2,500-character toString() is cut to its first 1,000 characters before the
         * redaction in LangUtils.
         */
        private String getLoggableMessage(IMessage msg) {
            String msgString = msg.toString();

            // Only log up to 1000 chars
            if (msgString.length() > 1000) {
                msgString = msgString.substring(0, 1000);
            }

            return LangUtils.getRedactedProtoMessageString(msgString);
        }

        /**
         * @return The class name of the message that is being handled.
         */
        private String getMessageName() {
            // Reads the message field, so it is only meaningful while a message is being handled.
            // For a ProtoWrapper it gives the wrapped message's class and not the wrapper's.
            String msg = (message instanceof ProtoWrapper) ? ((ProtoWrapper) message).getMessage().getClass()
                    .getName() : message.getClass().getName();
            return msg;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("MessageWorker[");
            buffer.append(super.getName());
            buffer.append(", handling = ").append(handling);
            buffer.append(", handlingStartTime = ").append(handlingStartTime);
            buffer.append(", waitingStartTime = ").append(waitingStartTime);
            buffer.append(", handlingTime = ").append(handlingTime);
            buffer.append(", waitingTime = ").append(waitingTime);
            buffer.append(", totalNumMessages = ").append(totalNumMessages);
            buffer.append(", numMessagesSinceLast = ").append(numMessagesSinceLast);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Each performCheck collects the worker counters unless the previous call was too long ago.
     * The stall scan and the STATS log run only once checkDelay has passed since the last scan.
     */
    private static class MessageQueueSystemCheck implements ISystemCheck {
        /**
         * statsDelay defaults to 60,000 ms and checkDelay to 300,000 ms unless the Properties keys
         * are set.
         */
        private final long statsDelay;
        private final long checkDelay;
        private final MessageQueue mq;

        /**
         * Updated at the end of every performCheck and compared against by wasAsleep().
         */
        private long lastCheckTimestamp = System.currentTimeMillis();
        private long lastCheckStalledTimestamp = System.currentTimeMillis();
        private MessageQueueStats stats = new MessageQueueStats();

        public MessageQueueSystemCheck(MessageQueue mq) {
            this.statsDelay = SystemProperties.getOptionalLong(Properties.STATS_DELAY, 60000);
            this.checkDelay = SystemProperties.getOptionalLong(Properties.CHECK_DELAY, 300000);
            this.mq = mq;
        }

        /**
         * Gives statsDelay to SystemWatcher as this check's delay.
         */
        public long getDelay() {
            return statsDelay;
        }

        /**
         * Returns false once the queue is closed and true otherwise, and the finally block updates
         * lastCheckTimestamp on both paths.
         */
        public boolean performCheck() {
            try {
                if (mq.isClosed())
                    return false;

                // If we were asleep for awhile, then don't compute stats as they may have legit noop's
                boolean wasAsleep = wasAsleep();

                if (!wasAsleep) {
                    // Aggregate counts are rebuilt from the workers on each call. Because a
                    // worker's totalNumMessages is never zeroed, num is the lifetime total, while
                    // numSinceLast covers only the span since the last collection.
                    stats.resetMsgCounts();

                    for (MessageWorker worker : mq.workers) {
                        stats.appendWorkerStats(worker);
                    }

                    // Example: with checkDelay 300,000 and statsDelay 60,000, counters are
                    // collected on each call, but scanning and logging happen only on a call more
                    // than five minutes after the last scan.
                    boolean check = (System.currentTimeMillis() - lastCheckStalledTimestamp > checkDelay);
                    if (check) {
                        for (MessageWorker worker : mq.workers) {
                            if (worker.handling) {
                                long now = System.currentTimeMillis();
                                // 1000 * 60 * 60 is 3,600,000 ms, which is one hour of handling
                                // the same message.
                                if (now - worker.handlingStartTime >= 1000 * 60 * 60) {
                                    String msg = "MW:: MessageWorker has stalled?! Started handling >= 60 minutes ago. duration(ms)="
                                            + (now - worker.handlingStartTime)
                                            + " Interrupting and closing session! - message="
                                            + worker.message
                                            + ", session=" + worker.session + ",  worker=" + worker;

                                    log.warn(msg, new DebugException("{} , THREADS: {}", msg, ThreadUtils
                                            .dumpThreads(true)));
                                    // The thread is interrupted first, and then the session it was
                                    // serving is closed.
                                    worker.interrupt();
                                    worker.session.close();

                                } else {
                                    log.debug("MW:: MessageWorker is handling - {}", worker);
                                }
                            }
                        }

                        // Reset only after a scan, so the next scan waits another checkDelay.
                        lastCheckStalledTimestamp = System.currentTimeMillis();

                        log.info("MW:: STATS:{} : numWorkers={}, queue.size={}, {}", new Object[] { mq.name,
                                mq.workers.length, mq.size(), stats });
                    }
                }

                return true;

            } finally {
                lastCheckTimestamp = System.currentTimeMillis();
            }
        }

        /**
         * Example: with statsDelay 60,000, a gap over 150,000 ms counts as asleep. That call then
         * skips collection, so the worker counters keep growing until the next call.
         */
        private boolean wasAsleep() {
            // If we were asleep for awhile, then don't compute stats as they may have legit noop's
            long now = System.currentTimeMillis();
            return now - lastCheckTimestamp > 2.5 * statsDelay;
        }
    }

    /**
     * Sums worker counts and feeds per-collection handling and waiting milliseconds into two
     * Counters, and toString reports their average rates and the ratio between them.
     */
    private static class MessageQueueStats {
        private int totalNumMessages;
        private int numMessagesSinceLast;
        private final Counter handling;
        private final Counter waiting;

        public MessageQueueStats() {
            // The defaults are a 60,000 ms rate interval and 5 rates for the average.
            long rateInterval = SystemProperties.getOptionalLong(Properties.RATE_INTERVAL, 60000);
            int numRatesForAvg = SystemProperties.getOptionalInt(Properties.NUM_RATES, 5);
            this.handling = new Counter(rateInterval, numRatesForAvg);
            this.waiting = new Counter(rateInterval, numRatesForAvg);
        }

        void resetMsgCounts() {
            totalNumMessages = 0;
            numMessagesSinceLast = 0;
        }

        /**
         * Adds one worker's counts, records its handling and waiting milliseconds at the current
         * time, and then zeroes the worker's per-collection fields, but not its totalNumMessages.
         */
        void appendWorkerStats(MessageWorker w) {
            totalNumMessages += w.totalNumMessages;
            numMessagesSinceLast += w.numMessagesSinceLast;

            long now = System.currentTimeMillis();
            handling.add(w.handlingTime, now);
            waiting.add(w.waitingTime, now);

            // Reset the worker's counters once they've been collected.
            w.handlingTime = 0;
            w.waitingTime = 0;
            w.numMessagesSinceLast = 0;
        }

        public String toString() {
            DecimalFormat df = new DecimalFormat("0.000");
            StringBuilder builder = new StringBuilder("MessageQueueStats[");
            builder.append("num=").append(totalNumMessages);
            builder.append(", numSinceLast=").append(numMessagesSinceLast);

            double avgHandling = handling.getAverageRate();
            double avgWaiting = waiting.getAverageRate();
            builder.append(", handling=").append(handling);
            builder.append(", waiting=").append(waiting);
            // Workload is MathUtils.getRatio of the average handling rate over the average waiting
            // rate, written with three decimals.
            builder.append(", workload=").append(df.format(MathUtils.getRatio(avgHandling, avgWaiting)));
            builder.append("]");
            return builder.toString();
        }
    }

    // Configurable
    private interface Properties {
        String STATS_DELAY = "c42.messageQueue.statsDelay";
        String CHECK_DELAY = "c42.messageQueue.checkDelay";
        String RATE_INTERVAL = "c42.messageQueue.rateInterval";
        String NUM_RATES = "c42.messageQueue.numRatesForAverage";
    }
}
