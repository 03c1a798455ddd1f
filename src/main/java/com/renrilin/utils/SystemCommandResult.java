/*
 * Holds the exit code and captured standard output and error of one command run, where success
 * means exit code 0.
 */
package com.renrilin.utils;

public class SystemCommandResult {

	protected SystemCommandResult() { }

	protected SystemCommandResult(int code, String out, String err) {
		this();
		this.exitCode = code;
		this.stdOut = out;
		this.stdErr = err;
	}


	/**
	 * Defaults to 1, so a result built with the no-argument constructor reports failure.
	 */
	private int exitCode = 1;
	private String stdOut = null;
	private String stdErr = null;

	public boolean isSuccess() { return exitCode == 0; }
	
	public int getExitCode()		{ return exitCode; }
	
	/**
	 * A null stream is reported as an empty string, which the debug text relies on.
	 */
	public String getStdOut()	{ return stdOut != null ? stdOut : ""; }
	
	public String getStdErr()	{ return stdErr != null ? stdErr : ""; }
	
	/**
	 * Builds a multi-line block with the command, the exit code and both streams between BEGIN and
	 * END banners.
	 */
	public String getDebugString(String command) {
		
		return "\nRaw Command: " + command + "                                                            \n" +
				"Exit Code: " + getExitCode() + "                                                      \n" +
				"========================                                                                   \n" +
				"== BEGIN STANDARD OUT ==                                                                   \n" +
				getStdOut() + "\n==  END STANDARD OUT  ==                                                                 \n" +
				"==========================                                                                 \n" +
				"== BEGIN STANDARD ERROR ==                                                                 \n" +
				getStdErr() + "\n==  END STANDARD ERROR  ==                                                               \n" +
				"==========================";
	}

	@Override
	public String toString() {
		return "SystemCommandResult [exitCode=" + exitCode + ", stdOut=" + stdOut + ", stdErr=" + stdErr + "]";
	}
	
	/**
	 * This overload only joins the command parts, each followed by a space, e.g. {"ls","-l"} gives
	 * "ls -l " with a trailing space. It includes no exit code or output.
	 */
	public String getDebugString(String command[]) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<command.length;i++){
			sb.append( command[i]+ " ");
		}	
		return sb.toString();	
	}	
}
