/*
 * One property of a WMI object: its Variant value can be read and replaced, and read-only
 * accessors report its name, CIM type, array flag, qualifiers, and whether it is local or
 * inherited from its origin class.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemProperty extends IDispatch {

	String INTERFACE_IDENTIFIER = "{1A388F98-D4BA-11D1-8B09-00600806D9B6}";

	Variant getValue() throws ComException;

	void setValue(Variant value) throws ComException;

	BStr getName() throws ComException;

	VariantBool getIsLocal() throws ComException;

	BStr getOrigin() throws ComException;

	WbemCimtypeEnum getCIMType() throws ComException;

	ISWbemQualifierSet getQualifiers_() throws ComException;

	VariantBool getIsArray() throws ComException;
}
