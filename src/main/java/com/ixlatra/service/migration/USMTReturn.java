/*
 * Immutable outcome of one USMT run, holding the exit code, the argument list used, and a message
 * that is either the last output line or error text. Success is derived once from the code, and
 * runJob uses -1 for failures where no exit code exists, which always counts as failure.
 */
package com.ixlatra.service.migration;

import com.renrilin.utils.LangUtils;

import java.util.List;

public class USMTReturn {

    final private int code;

    final private List<String> args;

    final private String message;

    final private boolean success;

    public USMTReturn(final int code, final List<String> args, final String message) {
	    this.code = code;
	    this.args = args;
	    this.message = message;
	    // exit codes 0 and 3 count as success
	    this.success = (code == 0 || code == 3);
	}

	public int getCode() {
		return code;
	}

	public List<String> getArgs() {
        return args;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
        final StringBuilder builder = new StringBuilder("USMTReturn [");
        builder.append("code=").append(code);
        builder.append(", success=").append(success);
        builder.append(", args=").append(LangUtils.toString(args));
        builder.append(", message=").append(message);
        builder.append("]");
        return builder.toString();
	}

}
