/*
 * Numbers Windows privileges for WMI as int constants and keeps one number in a ComEnumeration
 * subclass built from a long, from another IntegerParameter, or from the superclass default, with
 * clone returning a fresh instance of this class through the copy constructor.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemPrivilegeEnum extends ComEnumeration {
    /**
     * The 27 values run from 1 to 27 with no gaps and no zero, so each names one privilege; they
     * are ordinals, not bits, and OR does not combine them: 1 | 2 gives 3, which is
     * wbemPrivilegeLockMemory.
     */
    public static final int wbemPrivilegeCreateToken = 1;
    public static final int wbemPrivilegePrimaryToken = 2;
    public static final int wbemPrivilegeLockMemory = 3;
    public static final int wbemPrivilegeIncreaseQuota = 4;
    public static final int wbemPrivilegeMachineAccount = 5;
    public static final int wbemPrivilegeTcb = 6;
    public static final int wbemPrivilegeSecurity = 7;
    public static final int wbemPrivilegeTakeOwnership = 8;
    public static final int wbemPrivilegeLoadDriver = 9;
    public static final int wbemPrivilegeSystemProfile = 10;
    public static final int wbemPrivilegeSystemtime = 11;
    public static final int wbemPrivilegeProfileSingleProcess = 12;
    public static final int wbemPrivilegeIncreaseBasePriority = 13;
    public static final int wbemPrivilegeCreatePagefile = 14;
    public static final int wbemPrivilegeCreatePermanent = 15;
    public static final int wbemPrivilegeBackup = 16;
    public static final int wbemPrivilegeRestore = 17;
    public static final int wbemPrivilegeShutdown = 18;
    public static final int wbemPrivilegeDebug = 19;
    public static final int wbemPrivilegeAudit = 20;
    public static final int wbemPrivilegeSystemEnvironment = 21;
    public static final int wbemPrivilegeChangeNotify = 22;
    public static final int wbemPrivilegeRemoteShutdown = 23;
    public static final int wbemPrivilegeUndock = 24;
    public static final int wbemPrivilegeSyncAgent = 25;
    public static final int wbemPrivilegeEnableDelegation = 26;
    public static final int wbemPrivilegeManageVolume = 27;

    public WbemPrivilegeEnum() {
    }

    /**
     * Passes val straight to the superclass with no check here against the range 1 to 27, so a
     * number no constant names can still be stored.
     */
    public WbemPrivilegeEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemPrivilegeEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // Going through the copy constructor keeps the result a WbemPrivilegeEnum, so the Object
        // returned can be cast back to this class.
        return new WbemPrivilegeEnum(this);
    }

}
