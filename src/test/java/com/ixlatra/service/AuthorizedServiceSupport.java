package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: starts the service in this JVM with its conf, logs, cache and archives under a folder of its own
 * and on the given ports, and gives it the state that CPService.authorize stores after a sign-in. The licence gate
 * is passed here, by the test's own call, and nowhere in the program. Left in the working folder: log/app.log,
 * bin/vars.sh and the ~custom marker.
 */
public final class AuthorizedServiceSupport {

    public static final int USER_ID = 7;

    private AuthorizedServiceSupport() {
    }

    /**
     * Starts the service; the HTTPS port is uiPort + 1 and the logs are in folder/log. The folder's path must not
     * hold "junit" (configs are not saved there).
     */
    public static CPService start(Path folder, int peerPort, int uiPort) throws Exception {
        final Path conf = Files.createDirectories(folder.resolve("conf"));
        System.setProperty("user.home", folder.toString());
        System.setProperty("user.name", "cptest");
        System.setProperty("c42.app.commonDataFolder", conf.toString());
        final Path logConfig = conf.resolve("service.log.xml");
        Files.writeString(logConfig, Files.readString(Path.of("conf/service.log.xml"))
                .replace("${sys:c42.log.path:-log}", folder.resolve("log").toString()));
        System.setProperty("c42.log.config", logConfig.toString());
        Files.writeString(conf.resolve("my.service.xml"), "<config id=\"service\" version=\"8\"><location>0.0.0.0:"
                + peerPort + "</location><serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<serviceBackupConfig><backupConfig><cachePath>" + folder.resolve("cache") + "</cachePath><manifestPath>"
                + folder.resolve("backupArchives") + "</manifestPath></backupConfig></serviceBackupConfig></config>");
        final CPService service = new CPService();
        service.start(new String[0]);
        return service;
    }

    /** A child computer of this one whose archive is kept in the folder: a local-folder destination. */
    public static Computer localFolder(CPService service, Path archive) {
        final Computer child = new Computer(Computer.generateId(), archive.getFileName().toString(), USER_ID, false,
                false, true, false, true, false);
        child.setParentGuid(service.getMyGuid());
        service.getConfig().socialNetwork.computerConfigs.get(child.getGuid()).manifestPath.setValue(archive.toString());
        return child;
    }

    /** Adds the folder to the default backup set and the computers as its destinations. */
    public static void backupSet(CPService service, Path folder, Computer... destinations) {
        final BackupSetConfig set = service.getConfig().serviceBackup.backup.backupSets.getDefaultBackupSet();
        set.backupPaths.pathSet.getValue().addPath(folder.toFile());
        for (Computer destination : destinations) {
            set.destinations.add(new DestinationConfig(destination.getGuid()));
        }
        service.saveConfig();
    }

    /**
     * What a sign-in brings, applied as Authorizer applies the authority's answer: the social network (this user,
     * this computer and the others given, each used as a destination), then a login key, a licence granting
     * Backup.ALL and an account-password data key. The backup layer is set up by the licence.
     */
    public static void authorize(CPService service, Computer... others) {
        authorize(service, user(USER_ID, "cptest@localhost"), null, others);
    }

    /** A user as the authority describes one. */
    public static User user(int userId, String username) {
        final User user = new User();
        user.setUserId(userId);
        user.setUsername(username);
        user.setUserUid(username);
        user.setOrgName("cptest");
        return user;
    }

    /**
     * The same for the user me and a friend (or null) whose computers may be among the others; one of those that is a
     * source backs up to this computer.
     */
    public static void authorize(CPService service, User me, User friend, Computer... others) {
        final List<User> users = new ArrayList<User>(Arrays.asList(me));
        if (friend != null) {
            users.add(friend);
        }
        final List<Computer> computers = new ArrayList<Computer>(Arrays.asList(others));
        final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        for (Computer c : service.getModel().getSocial().getComputers()) {
            c = (Computer) c.clone();
            if (c.isSelf()) {
                c.setUserId(me.getUserId());
            } else {
                users.add(service.getUser(c.getUserId()));
            }
            computers.add(c);
        }
        for (Computer other : others) {
            usages.add(other.isSource() ? new TargetComputerUsage(other.getGuid(), service.getMyGuid())
                    : new TargetComputerUsage(service.getMyGuid(), other.getGuid()));
        }
        service.updateSocialNetwork(me.getUserId(), System.currentTimeMillis(), users, computers, usages, true, false);

        final CPCLoginResponseMessage msg = new CPCLoginResponseMessage();
        msg.setUserId(me.getUserId());
        msg.setLoginKey(new DataKey());
        msg.setLicense(new CPLicense(C42PermissionBackup.Backup.ALL));
        msg.setBackupKeys(new DataKey(), null, null);
        service.authorize(null, msg, null, false, true, false);
    }
}
