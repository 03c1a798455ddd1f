/*
 * Wraps a COM automation date-time object so Java code can read and set its string value, each
 * date and time field with a matching specified flag, an interval flag, and conversions to a Date
 * or a file-time string. Each property method creates or takes a JNIWrapper holder and forwards it
 * through invokeStandardVirtualMethod with a fixed method index. The indices run from 7 to 46 in
 * getter-then-setter pairs, so inserting or reordering a method means renumbering every later
 * call. The no-argument overloads reuse the same index as their full forms and pass an unspecified
 * variant for the omitted optional argument.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemDateTime;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.Date;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemDateTimeImpl
	extends IDispatchImpl
	implements ISWbemDateTime
{
	public static final String INTERFACE_IDENTIFIER = "{5E97458A-CF77-11D3-B38F-00105A1F473A}";
	/**
	 * Built once per class load from INTERFACE_IDENTIFIER, so getIID hands back the same instance
	 * instead of parsing the string on each call.
	 */
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	/**
	 * Relies entirely on the base class's no-argument constructor; the getters in the other
	 * wrappers below create their result objects this way before the call fills them.
	 */
	public ISWbemDateTimeImpl()
	{
	}

	protected ISWbemDateTimeImpl(IUnknownImpl pUnk)
			throws ComException
	{
		super(pUnk);
	}

	/**
	 * Builds the wrapper around an existing COM reference; clone reaches this path by passing the
	 * current instance.
	 */
	public ISWbemDateTimeImpl(IUnknown pUnk)
			throws ComException
	{
		super(pUnk);
	}

	/**
	 * Creates a new COM object of class clsid in the given context, and a failure surfaces as
	 * ComException from the base constructor.
	 */
	public ISWbemDateTimeImpl(CLSID clsid, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, dwClsContext);
	}

	/**
	 * Same as the two-argument form, but also passes pUnkOuter to the base constructor for COM
	 * aggregation.
	 */
	public ISWbemDateTimeImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, pUnkOuter, dwClsContext);
	}

	public BStr getValue()
		throws ComException
	{
		// A fresh BStr receives the result, and the Pointer built from it lets the callee write
		// into it before the same object is returned.
		BStr strValue = new BStr();

		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { (strValue == null) ? PTR_NULL : new Pointer(strValue)});
		return strValue;
	}

	public void setValue(BStr strValue)
		throws ComException
	{
		// The string goes in wrapped in Const, marking it as input only, and a null strValue is
		// sent as PTR_NULL instead.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] { (strValue == null) ? PTR_NULL : new Const(strValue)});
	}

	public Int32 getYear()
		throws ComException
	{
		Int32 iYear = new Int32();

		// Same out-parameter pattern as getValue, with an Int32 holder at index 9; the getters for
		// month, day, hours, minutes, seconds, microseconds and UTC repeat it at indices 13, 17,
		// 21, 25, 29, 33 and 37.
		invokeStandardVirtualMethod(9, (byte) 2, new Parameter[] { (iYear == null) ? PTR_NULL : new Pointer(iYear)});
		return iYear;
	}

	public void setYear(Int32 iYear)
		throws ComException
	{
		// Int32 and VariantBool inputs go into the array directly, with no Const or Pointer
		// wrapper and no PTR_NULL substitution.
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] { iYear});
	}

	public VariantBool getYearSpecified()
		throws ComException
	{
		VariantBool bYearSpecified = new VariantBool();

		// Each field's specified flag is read through a VariantBool holder at the index just after
		// that field's setter; for example, year uses 9 and 10 and its flag uses 11 and 12.
		invokeStandardVirtualMethod(11, (byte) 2, new Parameter[] { (bYearSpecified == null) ? PTR_NULL : new Pointer(bYearSpecified)});
		return bYearSpecified;
	}

	public void setYearSpecified(VariantBool bYearSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(12, (byte) 2, new Parameter[] { bYearSpecified});
	}

	public Int32 getMonth()
		throws ComException
	{
		Int32 iMonth = new Int32();

		invokeStandardVirtualMethod(13, (byte) 2, new Parameter[] { (iMonth == null) ? PTR_NULL : new Pointer(iMonth)});
		return iMonth;
	}

	public void setMonth(Int32 iMonth)
		throws ComException
	{
		invokeStandardVirtualMethod(14, (byte) 2, new Parameter[] { iMonth});
	}

	public VariantBool getMonthSpecified()
		throws ComException
	{
		VariantBool bMonthSpecified = new VariantBool();

		invokeStandardVirtualMethod(15, (byte) 2, new Parameter[] { (bMonthSpecified == null) ? PTR_NULL : new Pointer(bMonthSpecified)});
		return bMonthSpecified;
	}

	public void setMonthSpecified(VariantBool bMonthSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(16, (byte) 2, new Parameter[] { bMonthSpecified});
	}

	public Int32 getDay()
		throws ComException
	{
		Int32 iDay = new Int32();

		invokeStandardVirtualMethod(17, (byte) 2, new Parameter[] { (iDay == null) ? PTR_NULL : new Pointer(iDay)});
		return iDay;
	}

	public void setDay(Int32 iDay)
		throws ComException
	{
		invokeStandardVirtualMethod(18, (byte) 2, new Parameter[] { iDay});
	}

	public VariantBool getDaySpecified()
		throws ComException
	{
		VariantBool bDaySpecified = new VariantBool();

		invokeStandardVirtualMethod(19, (byte) 2, new Parameter[] { (bDaySpecified == null) ? PTR_NULL : new Pointer(bDaySpecified)});
		return bDaySpecified;
	}

	public void setDaySpecified(VariantBool bDaySpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(20, (byte) 2, new Parameter[] { bDaySpecified});
	}

	public Int32 getHours()
		throws ComException
	{
		Int32 iHours = new Int32();

		invokeStandardVirtualMethod(21, (byte) 2, new Parameter[] { (iHours == null) ? PTR_NULL : new Pointer(iHours)});
		return iHours;
	}

	public void setHours(Int32 iHours)
		throws ComException
	{
		invokeStandardVirtualMethod(22, (byte) 2, new Parameter[] { iHours});
	}

	public VariantBool getHoursSpecified()
		throws ComException
	{
		VariantBool bHoursSpecified = new VariantBool();

		invokeStandardVirtualMethod(23, (byte) 2, new Parameter[] { (bHoursSpecified == null) ? PTR_NULL : new Pointer(bHoursSpecified)});
		return bHoursSpecified;
	}

	public void setHoursSpecified(VariantBool bHoursSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(24, (byte) 2, new Parameter[] { bHoursSpecified});
	}

	public Int32 getMinutes()
		throws ComException
	{
		Int32 iMinutes = new Int32();

		invokeStandardVirtualMethod(25, (byte) 2, new Parameter[] { (iMinutes == null) ? PTR_NULL : new Pointer(iMinutes)});
		return iMinutes;
	}

	public void setMinutes(Int32 iMinutes)
		throws ComException
	{
		invokeStandardVirtualMethod(26, (byte) 2, new Parameter[] { iMinutes});
	}

	public VariantBool getMinutesSpecified()
		throws ComException
	{
		VariantBool bMinutesSpecified = new VariantBool();

		invokeStandardVirtualMethod(27, (byte) 2, new Parameter[] { (bMinutesSpecified == null) ? PTR_NULL : new Pointer(bMinutesSpecified)});
		return bMinutesSpecified;
	}

	public void setMinutesSpecified(VariantBool bMinutesSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(28, (byte) 2, new Parameter[] { bMinutesSpecified});
	}

	public Int32 getSeconds()
		throws ComException
	{
		Int32 iSeconds = new Int32();

		invokeStandardVirtualMethod(29, (byte) 2, new Parameter[] { (iSeconds == null) ? PTR_NULL : new Pointer(iSeconds)});
		return iSeconds;
	}

	public void setSeconds(Int32 iSeconds)
		throws ComException
	{
		invokeStandardVirtualMethod(30, (byte) 2, new Parameter[] { iSeconds});
	}

	public VariantBool getSecondsSpecified()
		throws ComException
	{
		VariantBool bSecondsSpecified = new VariantBool();

		invokeStandardVirtualMethod(31, (byte) 2, new Parameter[] { (bSecondsSpecified == null) ? PTR_NULL : new Pointer(bSecondsSpecified)});
		return bSecondsSpecified;
	}

	public void setSecondsSpecified(VariantBool bSecondsSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(32, (byte) 2, new Parameter[] { bSecondsSpecified});
	}

	public Int32 getMicroseconds()
		throws ComException
	{
		Int32 iMicroseconds = new Int32();

		invokeStandardVirtualMethod(33, (byte) 2, new Parameter[] { (iMicroseconds == null) ? PTR_NULL : new Pointer(iMicroseconds)});
		return iMicroseconds;
	}

	public void setMicroseconds(Int32 iMicroseconds)
		throws ComException
	{
		invokeStandardVirtualMethod(34, (byte) 2, new Parameter[] { iMicroseconds});
	}

	public VariantBool getMicrosecondsSpecified()
		throws ComException
	{
		VariantBool bMicrosecondsSpecified = new VariantBool();

		invokeStandardVirtualMethod(35, (byte) 2, new Parameter[] { (bMicrosecondsSpecified == null) ? PTR_NULL : new Pointer(bMicrosecondsSpecified)});
		return bMicrosecondsSpecified;
	}

	public void setMicrosecondsSpecified(VariantBool bMicrosecondsSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(36, (byte) 2, new Parameter[] { bMicrosecondsSpecified});
	}

	public Int32 getUTC()
		throws ComException
	{
		Int32 iUTC = new Int32();

		invokeStandardVirtualMethod(37, (byte) 2, new Parameter[] { (iUTC == null) ? PTR_NULL : new Pointer(iUTC)});
		return iUTC;
	}

	public void setUTC(Int32 iUTC)
		throws ComException
	{
		invokeStandardVirtualMethod(38, (byte) 2, new Parameter[] { iUTC});
	}

	public VariantBool getUTCSpecified()
		throws ComException
	{
		VariantBool bUTCSpecified = new VariantBool();

		invokeStandardVirtualMethod(39, (byte) 2, new Parameter[] { (bUTCSpecified == null) ? PTR_NULL : new Pointer(bUTCSpecified)});
		return bUTCSpecified;
	}

	public void setUTCSpecified(VariantBool bUTCSpecified)
		throws ComException
	{
		invokeStandardVirtualMethod(40, (byte) 2, new Parameter[] { bUTCSpecified});
	}

	public VariantBool getIsInterval()
		throws ComException
	{
		VariantBool bIsInterval = new VariantBool();

		// The interval flag is a single pair at 41 and 42 and has no specified flag of its own.
		invokeStandardVirtualMethod(41, (byte) 2, new Parameter[] { (bIsInterval == null) ? PTR_NULL : new Pointer(bIsInterval)});
		return bIsInterval;
	}

	public void setIsInterval(VariantBool bIsInterval)
		throws ComException
	{
		invokeStandardVirtualMethod(42, (byte) 2, new Parameter[] { bIsInterval});
	}

	public Date getVarDate(VariantBool bIsLocal)
		throws ComException
	{
		Date dVarDate = new Date();

		// The input flag comes first and the Date out-holder second, and the no-argument overload
		// keeps this order with an unspecified variant in the first slot.
		invokeStandardVirtualMethod(43, (byte) 2, new Parameter[] { bIsLocal, (dVarDate == null) ? PTR_NULL : new Pointer(dVarDate)});
		return dVarDate;
	}

	public Date getVarDate()
		throws ComException
	{
		Date dVarDate = new Date();

		// Shares index 43 with the overload above; the unspecified variant stands in for bIsLocal,
		// so no value is supplied for it.
		invokeStandardVirtualMethod(43, (byte) 2, new Parameter[] { Variant.createUnspecifiedParameter(), (dVarDate == null) ? PTR_NULL : new Pointer(dVarDate)});
		return dVarDate;
	}

	public void setVarDate(Date dVarDate, VariantBool bIsLocal)
		throws ComException
	{
		// Both arguments are inputs here, so neither is wrapped; the single-argument overload
		// below uses the same index 44 and puts an unspecified variant in place of bIsLocal.
		invokeStandardVirtualMethod(44, (byte) 2, new Parameter[] { dVarDate, bIsLocal});
	}

	public void setVarDate(Date dVarDate)
		throws ComException
	{
		invokeStandardVirtualMethod(44, (byte) 2, new Parameter[] { dVarDate, Variant.createUnspecifiedParameter()});
	}

	public BStr getFileTime(VariantBool bIsLocal)
		throws ComException
	{
		BStr strFileTime = new BStr();

		// Works like getVarDate, but the result comes back as a BStr at index 45.
		invokeStandardVirtualMethod(45, (byte) 2, new Parameter[] { bIsLocal, (strFileTime == null) ? PTR_NULL : new Pointer(strFileTime)});
		return strFileTime;
	}

	public BStr getFileTime()
		throws ComException
	{
		BStr strFileTime = new BStr();

		invokeStandardVirtualMethod(45, (byte) 2, new Parameter[] { Variant.createUnspecifiedParameter(), (strFileTime == null) ? PTR_NULL : new Pointer(strFileTime)});
		return strFileTime;
	}

	public void setFileTime(BStr strFileTime, VariantBool bIsLocal)
		throws ComException
	{
		// A null strFileTime is sent as PTR_NULL, while bIsLocal passes through unwrapped.
		invokeStandardVirtualMethod(46, (byte) 2, new Parameter[] { (strFileTime == null) ? PTR_NULL : new Const(strFileTime), bIsLocal});
	}

	public void setFileTime(BStr strFileTime)
		throws ComException
	{
		// Index 46 with an unspecified variant for bIsLocal, mirroring the single-argument
		// setVarDate.
		invokeStandardVirtualMethod(46, (byte) 2, new Parameter[] { (strFileTime == null) ? PTR_NULL : new Const(strFileTime), Variant.createUnspecifiedParameter()});
	}

	public IID getIID()
	{
		// Returns the shared static IID, so every instance reports the same identifier.
		return _iid;
	}

	public java.lang.Object clone()
	{
		// Builds a new wrapper by passing this instance to a constructor rather than copying
		// fields, because the class holds no instance fields of its own.
		return new ISWbemDateTimeImpl(this);
	}
}
