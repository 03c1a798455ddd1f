/*
 * Extends ISWbemObject with reloading the object from WMI, reading its system properties, and
 * converting the object to and from text in a format chosen by WbemObjectTextFormatEnum.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemObjectEx extends ISWbemObject {

	String INTERFACE_IDENTIFIER = "{269AD56A-8A67-4129-BC8C-0506DCFE9880}";

	/**
	 * refresh_ reloads this object's data in place, with the same typed, Variant[] and no-argument
	 * overloads used by ISWbemObject.
	 */
	void refresh_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	void refresh_(Variant[] params) throws ComException;

	void refresh_() throws ComException;

	ISWbemPropertySet getSystemProperties_() throws ComException;

	BStr getText_(WbemObjectTextFormatEnum objectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet)
			throws ComException;

	BStr getText_(WbemObjectTextFormatEnum objectTextFormat, Variant[] params) throws ComException;

	BStr getText_(WbemObjectTextFormatEnum objectTextFormat) throws ComException;

	/**
	 * setFromText_ reverses getText_: it replaces this object's content with text in the given
	 * format.
	 */
	void setFromText_(BStr strObjectText, WbemObjectTextFormatEnum objectTextFormat, Int32 iFlags,
			IDispatch objWbemNamedValueSet) throws ComException;

	void setFromText_(BStr strObjectText, WbemObjectTextFormatEnum objectTextFormat, Variant[] params)
			throws ComException;

	void setFromText_(BStr strObjectText, WbemObjectTextFormatEnum objectTextFormat) throws ComException;
}
