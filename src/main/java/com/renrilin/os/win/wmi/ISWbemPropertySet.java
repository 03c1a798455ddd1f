/*
 * Named collection of the ISWbemProperty entries of one object, supporting lookup, iteration,
 * counting, and adding or removing properties by name with optional flags.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemPropertySet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{DEA0A7B2-D4BA-11D1-8B09-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemProperty item(BStr name, Int32 iFlags) throws ComException;

	ISWbemProperty item(BStr name) throws ComException;

	Int32 getCount() throws ComException;

	/**
	 * add declares a new property of the given CIM type, and bIsArray marks it as an array; the
	 * Variant[] form packs the optional arguments, and the two-argument form omits them.
	 */
	ISWbemProperty add(BStr name, WbemCimtypeEnum iCIMType, VariantBool bIsArray, Int32 iFlags) throws ComException;

	ISWbemProperty add(BStr name, WbemCimtypeEnum iCIMType, Variant[] params) throws ComException;

	ISWbemProperty add(BStr name, WbemCimtypeEnum iCIMType) throws ComException;

	void remove(BStr name, Int32 iFlags) throws ComException;

	void remove(BStr name) throws ComException;
}
