/*
 * Marker type for desktop command implementations; it adds nothing to ICommand.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.command.ICommand;

public interface IDesktopCommand extends ICommand {

}
