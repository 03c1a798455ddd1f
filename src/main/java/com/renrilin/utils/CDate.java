package com.renrilin.utils;

import java.util.GregorianCalendar;

/**
 * A calendar date value, set to now when made.
 */
public class CDate extends GregorianCalendar {

    private static final long serialVersionUID = 1742356211049347762L;
}
