package com.renrilin.utils;

import java.io.Serializable;

/**
 * Two values held together.
 */
public class Pair<One, Two> implements Serializable {

    private static final long serialVersionUID = -4185234768231455870L;

    private final One one;
    private final Two two;

    public Pair(One one, Two two) {
        this.one = one;
        this.two = two;
    }

    public static <One, Two> Pair<One, Two> of(One one, Two two) {
        return new Pair<One, Two>(one, two);
    }

    public One getOne() {
        return this.one;
    }

    public Two getTwo() {
        return this.two;
    }

    @Override
    public String toString() {
        return "Pair[" + this.one + ", " + this.two + "]";
    }
}
