/*
 * Binds a WMI object path, the string that names an object. It can be read whole through getPath
 * and getRelPath, or part by part: server, namespace, parent namespace, class, keys, locale and
 * authority. Setters rewrite individual parts, and getSecurity_ exposes the path's security
 * settings.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemObjectPath extends IDispatch {

	String INTERFACE_IDENTIFIER = "{5791BC27-CE9C-11D1-97BF-0000F81E849C}";

	BStr getPath() throws ComException;

	void setPath(BStr strPath) throws ComException;

	BStr getRelPath() throws ComException;

	void setRelPath(BStr strRelPath) throws ComException;

	BStr getServer() throws ComException;

	void setServer(BStr strServer) throws ComException;

	BStr getNamespace() throws ComException;

	void setNamespace(BStr strNamespacePath) throws ComException;

	BStr getParentNamespace() throws ComException;

	/**
	 * The display name is the path in moniker form, which can carry security and locale settings
	 * along with the path.
	 */
	BStr getDisplayName() throws ComException;

	void setDisplayName(BStr strDisplayName) throws ComException;

	/**
	 * The getter is named getClassProperty rather than getClass because getClass is final in
	 * java.lang.Object and cannot be redeclared.
	 */
	BStr getClassProperty() throws ComException;

	void setClass(BStr strClass) throws ComException;

	VariantBool getIsClass() throws ComException;

	/**
	 * setAsClass and setAsSingleton take no value; they switch the path to denote a class or a
	 * singleton instance.
	 */
	void setAsClass() throws ComException;

	VariantBool getIsSingleton() throws ComException;

	void setAsSingleton() throws ComException;

	ISWbemNamedValueSet getKeys() throws ComException;

	ISWbemSecurity getSecurity_() throws ComException;

	BStr getLocale() throws ComException;

	void setLocale(BStr strLocale) throws ComException;

	BStr getAuthority() throws ComException;

	void setAuthority(BStr strAuthority) throws ComException;
}
