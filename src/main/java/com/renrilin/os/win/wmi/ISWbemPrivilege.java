/*
 * One entry in an ISWbemPrivilegeSet: its name, display name and WbemPrivilegeEnum identifier are
 * read-only, while IsEnabled can be toggled to request or drop the privilege.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemPrivilege extends IDispatch {

	String INTERFACE_IDENTIFIER = "{26EE67BD-5804-11D2-8B4A-00600806D9B6}";

	VariantBool getIsEnabled() throws ComException;

	void setIsEnabled(VariantBool value) throws ComException;

	BStr getName() throws ComException;

	BStr getDisplayName() throws ComException;

	WbemPrivilegeEnum getIdentifier() throws ComException;
}
