/*
 * Makes the last-error object a plain ISWbemObject and adds only its own interface identifier.
 */
package com.renrilin.os.win.wmi;

public interface ISWbemLastError extends ISWbemObject {

	String INTERFACE_IDENTIFIER = "{D962DB84-D4BB-11D1-8B09-00600806D9B6}";
}
