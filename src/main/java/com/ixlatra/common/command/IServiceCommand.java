/*
 * Adds nothing to ICommand; it only marks a command type.
 */
package com.ixlatra.common.command;

public interface IServiceCommand extends ICommand {

}
