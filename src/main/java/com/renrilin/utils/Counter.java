package com.renrilin.utils;

import java.text.DecimalFormat;

/**
 * Represents a counter instance that has a present count, and maintains a rate.
 * <p/>&nbsp;<p/>Also support specifying a number of rates to throw away, and then keeps a rolling average through
 * the rest of the processing.
 */
public class Counter {

    private long count;
    private final long rateInterval;
    /**
     * Starts at construction time, so the first sample spans from creation to the first qualifying
     * call.
     */
    private long lastRateTz = Time.getNowInMillis();
    private long lastRateCount;
    private double rate;
    private final RollingAverage rollingAverage;
    private boolean throwAway;
    private int numToThrowAway;
    private int numThrownAway;

    /** Constructor. Default rolling count 6. Rate interval 0 (no rate is used). */
    public Counter() {
        this(0, 6);
    }

    /**
     * Constructor.
     *
     * @param rateInterval  	adds always counted but only checks rate at specified interval.
     * @param numRatesForAverage	number of 'addRate' to use for the rolling average calculation.
     */
    public Counter(long rateInterval, int numRatesForAverage) {
        this.rateInterval = rateInterval;
        this.rollingAverage = new RollingAverage(numRatesForAverage);
    }

    /**
     * The current number of rates to throw away before starting rolling average calculation.
     *
     * @return  		The number of rates to throw away. Defaults to 0.
     */
    public int getNumToThrowAway() {
        return numToThrowAway;
    }

    /**
     * Set the number of rates to throw away before starting rolling average calculation.
     *
     * @param numToThrowAway	The number of rates to throw away.
     */
    public void setNumToThrowAway(int numToThrowAway) {
        this.numToThrowAway = numToThrowAway;
        this.throwAway = (numToThrowAway > 0);
    }

    /** Reset the counter. */
    public void reset() {
        lastRateTz = System.currentTimeMillis();
        lastRateCount = 0;
        rate = 0;
        numThrownAway = 0;
        // Re-arms the throw-away phase, so the first samples after a reset are dropped again. The
        // count itself is kept.
        throwAway = (numToThrowAway > 0);
        rollingAverage.reset();
    }

    /**
     * Add the specified amount. If rate interval is greater than 0, then the rate will be calculated for
     * this add. See 'getRate'.
     *
     * @param add       	  The amount to add to the current count.
     * @param now		The current time in millis.
     */
    public void add(long add, long now) {
        count += add;
        if (rateInterval > 0) {
            calculateRate(now);
        }
    }

    /** Get the current count. */
    public long currentCount() {
        return count;
    }

    /**
     * Only runs once at least rateInterval millis have passed since the last sample, so with
     * rateInterval 1000, calls at 400 and 900 ms change nothing and a call at 1000 ms samples the
     * whole 1000 ms window. A now earlier than the last sample gives a negative interval and is
     * ignored.
     */
    private synchronized void calculateRate(long now) {
        // now can be passed in if we would rather have just the last now time be recorded instead of calling
        // currentTimeMillis on every record.
        long interval = now - lastRateTz;
        if (interval >= rateInterval) {
            rate = MathUtils.getRate(count - lastRateCount, interval);
            lastRateTz = now;
            lastRateCount = count;

            // The first numToThrowAway samples still update rate but are kept out of the rolling
            // average. With numToThrowAway 2, samples one and two are dropped and sample three is
            // the first averaged.
            if (throwAway) {
                if (numThrownAway < numToThrowAway) {
                    numThrownAway++;
                    return;
                }
                // Once cleared, throwAway stays false until setNumToThrowAway or reset sets it
                // again, so the check is skipped for later samples.
                throwAway = false;
            }

            rollingAverage.addRate(rate);
        }
    }

    /** Get the current rate. */
    public double getRate() {
        // Reading the rate may take a new sample, which also feeds the rolling average.
        calculateRate(System.currentTimeMillis());
        return rate;
    }

    /** Get the current rolling average rate. */
    public double getAverageRate() {
        calculateRate(System.currentTimeMillis());
        return rollingAverage.getAverage();
    }

    /**
     * Fixed-size ring of the last num rates. Slots holding -1 are treated as empty and left out of
     * the average.
     */
    private class RollingAverage {
        private final double[] rates;
        private int index;
        private double average;

        public RollingAverage(int num) {
            // A num of 0 makes the array empty, and the first addRate then throws
            // ArrayIndexOutOfBoundsException.
            rates = new double[num];
            reset();
        }

        public void reset() {
            index = 0;
            average = 0;
            for (int i = 0; i < rates.length; i++) {
                rates[i] = -1;
            }
        }

        public void addRate(double rate) {
            // Overwrites the oldest slot once the ring is full. With num 3, the fourth rate
            // replaces the first.
            rates[index] = rate;
            index++;
            if (index >= rates.length) {
                index = 0;
            }
            calcAverage();
        }

        private void calcAverage() {
            double sum = 0;
            double num = 0;

            for (double rate : rates) {
                if (rate > -1) {
                    sum += rate;
                    num += 1;
                }
            }

            // Divides only by the filled slots, so after two rates of 10 and 20 in a ring of 6 the
            // average is 15, not 5.
            average = sum / num;
        }

        public double getAverage() {
            return average;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Counter[");
        buffer.append("count = ").append(count);
        buffer.append(", rate = ").append(new DecimalFormat("0.00").format(rate));
        if (rateInterval > 0) {
            buffer.append(", rollingRate = ").append(new DecimalFormat("0.00").format(rollingAverage.getAverage()));
        }
        buffer.append("]");
        return buffer.toString();
    }

}
