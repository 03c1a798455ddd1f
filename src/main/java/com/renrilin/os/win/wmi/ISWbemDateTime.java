/*
 * Declares the automation binding for a WMI date-time value. The whole value is read and written
 * as one string through getValue and setValue. Paired accessors expose each field, from year down
 * to microseconds plus the UTC offset, each with a flag saying whether that field is specified.
 * getVarDate/setVarDate and getFileTime/setFileTime convert the same value to and from an
 * automation Date or a file-time string, with an optional flag choosing local time; the overloads
 * without the flag leave it out. Every call can raise ComException when the underlying COM call
 * fails.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.Date;

public interface ISWbemDateTime extends IDispatch {

	/**
	 * COM interface identifier for this binding, used to ask a COM object for this interface.
	 */
	String INTERFACE_IDENTIFIER = "{5E97458A-CF77-11D3-B38F-00105A1F473A}";

	BStr getValue() throws ComException;

	void setValue(BStr value) throws ComException;

	Int32 getYear() throws ComException;

	void setYear(Int32 value) throws ComException;

	/**
	 * Each field has a matching Specified flag; a field marked as not specified stands as a
	 * wildcard in the string value rather than as a number.
	 */
	VariantBool getYearSpecified() throws ComException;

	void setYearSpecified(VariantBool value) throws ComException;

	Int32 getMonth() throws ComException;

	void setMonth(Int32 value) throws ComException;

	VariantBool getMonthSpecified() throws ComException;

	void setMonthSpecified(VariantBool value) throws ComException;

	Int32 getDay() throws ComException;

	void setDay(Int32 value) throws ComException;

	VariantBool getDaySpecified() throws ComException;

	void setDaySpecified(VariantBool value) throws ComException;

	Int32 getHours() throws ComException;

	void setHours(Int32 value) throws ComException;

	VariantBool getHoursSpecified() throws ComException;

	void setHoursSpecified(VariantBool value) throws ComException;

	Int32 getMinutes() throws ComException;

	void setMinutes(Int32 value) throws ComException;

	VariantBool getMinutesSpecified() throws ComException;

	void setMinutesSpecified(VariantBool value) throws ComException;

	Int32 getSeconds() throws ComException;

	void setSeconds(Int32 value) throws ComException;

	VariantBool getSecondsSpecified() throws ComException;

	void setSecondsSpecified(VariantBool value) throws ComException;

	Int32 getMicroseconds() throws ComException;

	void setMicroseconds(Int32 value) throws ComException;

	VariantBool getMicrosecondsSpecified() throws ComException;

	void setMicrosecondsSpecified(VariantBool value) throws ComException;

	/**
	 * UTC is the offset from Coordinated Universal Time and carries its own Specified flag, like
	 * the date and time fields.
	 */
	Int32 getUTC() throws ComException;

	void setUTC(Int32 value) throws ComException;

	VariantBool getUTCSpecified() throws ComException;

	void setUTCSpecified(VariantBool value) throws ComException;

	/**
	 * When IsInterval is true, the fields describe a span of time instead of a point in the
	 * calendar.
	 */
	VariantBool getIsInterval() throws ComException;

	void setIsInterval(VariantBool value) throws ComException;

	Date getVarDate(VariantBool bIsLocal) throws ComException;

	Date getVarDate() throws ComException;

	void setVarDate(Date varDate, VariantBool bIsLocal) throws ComException;

	void setVarDate(Date varDate) throws ComException;

	BStr getFileTime(VariantBool bIsLocal) throws ComException;

	BStr getFileTime() throws ComException;

	void setFileTime(BStr filetime, VariantBool bIsLocal) throws ComException;

	void setFileTime(BStr filetime) throws ComException;
}
