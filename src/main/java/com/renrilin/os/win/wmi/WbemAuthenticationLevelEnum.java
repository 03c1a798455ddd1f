/*
 * Represents a COM enumeration argument whose named constants cover the values 0 through 6, from
 * default to packet privacy. Its constructors hand either a raw long or another IntegerParameter
 * to ComEnumeration, which holds the value.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

public class WbemAuthenticationLevelEnum extends ComEnumeration
{
    public static final int wbemAuthenticationLevelDefault = 0;
    public static final int wbemAuthenticationLevelNone = 1;
    public static final int wbemAuthenticationLevelConnect = 2;
    public static final int wbemAuthenticationLevelCall = 3;
    public static final int wbemAuthenticationLevelPkt = 4;
    public static final int wbemAuthenticationLevelPktIntegrity = 5;
    public static final int wbemAuthenticationLevelPktPrivacy = 6;

    public WbemAuthenticationLevelEnum()
    {

    }

    public WbemAuthenticationLevelEnum(long val)
    {
        super(val);
    }

    public WbemAuthenticationLevelEnum(IntegerParameter parameter)
    {
        super(parameter);
    }

    /**
     * this matches only the IntegerParameter constructor, so the copy is built from this instance
     * through it.
     */
    public Object clone()
    {
        return new WbemAuthenticationLevelEnum(this);
    }
}
