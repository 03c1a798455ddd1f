package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;

/**
 * WMI Scripting Interface
 */
public interface ISWbemSecurity extends IDispatch {
    /**
     * COM identifier queried for this interface; it must match the registered WMI security
     * interface ID exactly.
     */
    String INTERFACE_IDENTIFIER = "{B54D66E6-2287-11D2-8B33-00600806D9B6}";


    /**
     * @return the impersonation level, corresponding to an enumeration value of the Windows API named
     *         ImpersonationLevelConstants.
     */
    public WbemImpersonationLevelEnum getImpersonationLevel() throws ComException;

    /**
     * @param iImpersonationLevel the impersonation level, corresponding to an enumeration value of the Windows API
     *                            named ImpersonationLevelConstants.
     */
    public void setImpersonationLevel(WbemImpersonationLevelEnum iImpersonationLevel) throws ComException;

    /**
     * @return the authentication level, corresponding to an enumeration value of the Windows API named
     *         AuthenticationLevelConstants.
     */
    public WbemAuthenticationLevelEnum getAuthenticationLevel() throws ComException;

    /**
     * @param iAuthenticationLevel the authentication level, corresponding to an enumeration value of the Windows API
     *                             named AuthenticationLevelConstants.
     */
    public void setAuthenticationLevel(WbemAuthenticationLevelEnum iAuthenticationLevel) throws ComException;

    /**
     * @return the ISWbemPrivilegeSet object for this instance.
     */
    public ISWbemPrivilegeSet getPrivileges() throws ComException;
}
