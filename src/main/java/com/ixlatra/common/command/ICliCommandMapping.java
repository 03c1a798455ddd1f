/*
 * An empty marker interface that CommonCommand extends; it declares no members.
 */
package com.ixlatra.common.command;

public interface ICliCommandMapping {

}
