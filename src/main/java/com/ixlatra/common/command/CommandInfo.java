/*
 * Describes one registered command: its name, help text, visibility, aliases, implementation and
 * required permissions. It is built from an annotated static field at registration, or from a bare
 * name as the placeholder for an unknown command. The implementation is either a loaded class or a
 * class name to load later, and CliExecutor.run prefers the class when set.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.ixlatra.common.perm.C42PermissionPro;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommandInfo implements Serializable {

    private static final long serialVersionUID = -5134178814988794473L;

    private String name;
    private String description;
    private String usage;
    private boolean visible;
    private Class<?> cls;
    private String impl;
    private String[] aliases;
    private final Set<String> permissions;

    /**
     * Placeholder for an unknown name: invisible, no aliases, no permissions, no class and no
     * implementation name.
     */
    public CommandInfo(String name) {
        this.name = name;
        this.visible = false;
        this.aliases = new String[0];
        this.permissions = Collections.EMPTY_SET;
    }

    /**
     * The field must be static, since its value is read with a null instance and becomes the name,
     * and callers pass only fields carrying Command or RemoteCommand; the else branch assumes the
     * latter.
     */
    public CommandInfo(Field f) {
        final Set<String> permissions = new HashSet<String>();

        try {
            this.name = (String) f.get(null);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        if (f.isAnnotationPresent(Command.class)) {
            final Command cmd = f.getAnnotation(Command.class);
            this.visible = cmd.visible();
            this.aliases = cmd.aliases();

            final Class<?> clz = cmd.cls();
            // CommandImplWrapper in cls means the class is named by impl and loaded when run; any
            // other class is kept and its name copied into impl.
            if (clz.equals(CommandImplWrapper.class)) {
                this.cls = null;
                this.impl = cmd.impl();
            } else {
                this.cls = clz;
                this.impl = this.cls.getName();
            }
        } else { // annotated with RemoteCommand
            final RemoteCommand rcmd = f.getAnnotation(RemoteCommand.class);
            this.visible = rcmd.visible();
            this.aliases = rcmd.aliases();
            this.cls = null;
            this.impl = rcmd.impl();
        }

        final CommandUsage usage = f.getAnnotation(CommandUsage.class);
        if (usage != null) {
            this.usage = usage.value();
        } else {
            // Without CommandUsage the usage text is just the name.
            this.usage = this.name;
        }

        final CommandDescription desc = f.getAnnotation(CommandDescription.class);
        if (desc != null) {
            this.description = desc.value();
        } else {
            this.description = "";
        }

        final CommandPermission perms = f.getAnnotation(CommandPermission.class);
        if (perms != null) {
            permissions.addAll(Arrays.asList(perms.value()));
        }

        // Add implicit system-wide permission.
        if (permissions.isEmpty()) {
            // permissionless commands are unrestricted and require a system-wide permission
            permissions.add(C42PermissionPro.System.COMMAND.getValue());
        } else {
            // require command specific AND system-wide permission.
            permissions.add(C42PermissionPro.System.COMMAND_RESTRICTED.getValue());
        }
        // Stored as an immutable copy, so callers of getPermission cannot change it.
        this.permissions = ImmutableSet.copyOf(permissions);
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public Set<String> getPermission() {
        return this.permissions;
    }

    public String getUsage() {
        return this.usage;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getImpl() {
        return this.impl;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public Class<?> getCls() {
        return this.cls;
    }

    @Override
    public String toString() {
        return this.getName();
    }

}
