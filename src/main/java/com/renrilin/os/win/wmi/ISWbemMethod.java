/*
 * Describes one WMI method: its name, the class it originates in, and the two ISWbemObject
 * instances describing its input and output parameters, plus its qualifiers.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemMethod extends IDispatch {

	String INTERFACE_IDENTIFIER = "{422E8E90-D955-11D1-8B09-00600806D9B6}";

	BStr getName() throws ComException;

	BStr getOrigin() throws ComException;

	ISWbemObject getInParameters() throws ComException;

	ISWbemObject getOutParameters() throws ComException;

	ISWbemQualifierSet getQualifiers_() throws ComException;
}
