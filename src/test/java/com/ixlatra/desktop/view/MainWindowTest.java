package com.ixlatra.desktop.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.CPDesktopWrapper;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowHistoryAction;
import com.ixlatra.desktop.actions.ShowRestoreAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.i18n.Text;
import com.renrilin.utils.Os;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.authority.AuthorityStandIn;

/**
 * The desktop runs in a JVM of its own, in a folder of its own, with {@link #main} driving its window as a
 * person would and printing what it shows.
 */
class MainWindowTest {

    private static Path serviceDir;
    private static ServiceProcess service;
    private static int closedPort;
    private static int authorityPort;
    private static AuthorityStandIn authority;

    @BeforeAll
    static void startService() throws Exception {
        if (System.getenv("DISPLAY") == null) {
            return;
        }
        try (ServerSocket closed = new ServerSocket(0); ServerSocket free = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
            authorityPort = free.getLocalPort();
        }
        authority = new AuthorityStandIn(authorityPort);
        service = new ServiceProcess();
        serviceDir = service.dir;
        Text.setInstance(CPText.getTextInstance());
    }

    @BeforeEach
    void needsDisplay() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
    }

    @AfterAll
    static void stopService() throws Exception {
        if (service != null) {
            service.close();
            authority.stop();
        }
    }

    @Test
    void signInWithAnEmptyFieldShowsTheFormsMessage() throws Exception {
        final String shown = runDesktop(serviceDir, "empty");
        assertTrue(shown.contains("message: " + Errors.get(Errors.DesktopError.BLANK_PASSWORD) + "\n"), shown);
    }

    @Test
    void signInSendsTheLoginAndShowsTheServiceAnswer() throws Exception {
        final String shown = runDesktop(serviceDir, "login");
        assertTrue(shown.contains("message: " + Errors.get(CPErrors.Login.FAILED) + "\n"), shown);
        assertTrue(FileUtils.readFileToString(serviceDir.resolve("log/service.log.0").toFile(), "UTF-8")
                .contains("AUTH:: LOGIN, username=user@example.com"));
    }

    @Test
    void eachTaskPanelOpensFromTheAuthorizedModels() throws Exception {
        final Path dir = Files.createTempDirectory("desktop");
        try {
            FileUtils.copyDirectory(new File("conf"), dir.resolve("conf").toFile());
            // No service: the test hands the desktop what the service sends an authorized install.
            FileUtils.writeStringToFile(dir.resolve("." + CPService.getAppBaseName().toLowerCase() + "/.ui_info").toFile(),
                    closedPort + ",token,127.0.0.1", "UTF-8");
            final String shown = runDesktop(dir, "panels");
            assertTrue(shown.contains("panels: BackupPanel RestorePanel SettingsPanel HistoryPanel FriendPanel DestinationsPanel\n"),
                    shown);
            // The licence's permissions resolve in the desktop: this computer is offered with no "not permitted".
            assertTrue(shown.contains("\nrestore: From:|this computer (this computer)|"), shown);
            final String log = FileUtils.readFileToString(dir.resolve("log/ui.log").toFile(), "UTF-8");
            assertFalse(log.contains("Exception"), log);
        } finally {
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    /** Runs the desktop and its driver in the folder, and returns what they printed. */
    private static String runDesktop(Path dir, String job) throws Exception {
        final File out = dir.resolve(job + ".txt").toFile();
        final Process desktop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED", "-Duser.home=" + dir,
                "-Duser.name=cptest", "-cp", System.getProperty("java.class.path"), MainWindowTest.class.getName(), job,
                String.valueOf(authorityPort), "connectRetryAttempts=1").directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out).start();
        try {
            desktop.waitFor(120, TimeUnit.SECONDS);
            return FileUtils.readFileToString(out, "UTF-8");
        } finally {
            desktop.destroyForcibly().waitFor();
        }
    }

    /**
     * Runs CPDesktopWrapper in this JVM while another thread does the job named first (empty, login or panels)
     * in its window, prints what the window shows, and then closes the desktop.
     */
    public static void main(String[] args) throws Throwable {
        final Thread ui = Thread.currentThread();
        final Thread driver = new Thread(() -> {
            try {
                // The desktop makes its connection to the service once its display is set up.
                while (Services.getInstance() == null) {
                    Thread.sleep(200);
                }
                final Display display = Display.findDisplay(ui);
                System.out.println(args[0].equals("panels") ? openPanels(display) : signIn(display, args[0], args[1]));
                display.syncExec(CPDesktop::close);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
                System.exit(1);
            }
        });
        driver.setDaemon(true);
        driver.start();
        CPDesktopWrapper.main(Arrays.copyOfRange(args, 2, args.length));
    }

    /** Fills the existing-account form of a fresh install, leaving the password empty unless logging in. */
    private static String signIn(Display display, String job, String authorityPort) throws Exception {
        final LoginPanel panel = await(display, () -> Arrays.stream(display.getShells())
                .flatMap(shell -> controls(shell, LoginPanel.class, Control::isVisible).stream()).findFirst().orElse(null));
        final SubmitForm form = on(display, () -> controls(panel, SubmitForm.class, c -> true).get(0));
        on(display, () -> {
            final List<Button> radios = controls(panel, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0);
            radios.get(0).setSelection(false);
            radios.get(1).setSelection(true);
            radios.get(1).notifyListeners(SWT.Selection, new Event());
            // email, password, server address
            final List<org.eclipse.swt.widgets.Text> fields = controls(panel, org.eclipse.swt.widgets.Text.class,
                    Control::isVisible);
            fields.get(0).setText("user@example.com");
            fields.get(2).setText("127.0.0.1:" + authorityPort);
            if (job.equals("login")) {
                fields.get(1).setText("secret");
                form.getChildren()[form.getChildren().length - 1].notifyListeners(SWT.Selection, new Event());
            } else {
                // Sign in stays disabled while the password is empty: Enter in a field submits.
                final Event enter = new Event();
                enter.character = SWT.CR;
                fields.get(0).notifyListeners(SWT.KeyDown, enter);
            }
            return null;
        });
        return "message: " + await(display, () -> {
            final Label result = controls(form, Label.class, l -> l.getParent() == form && !l.getText().isEmpty())
                    .stream().findFirst().orElse(null);
            return form.isLoading() || result == null ? null : result.getText();
        });
    }

    /** Hands the desktop the status and models of an authorized install, then opens each task panel and reads the Restore panel. */
    private static String openPanels(Display display) throws Exception {
        final User me = new User();
        me.setUserId(7);
        me.setUsername("user@example.com");
        final UpdateLicenseMessage license = new UpdateLicenseMessage();
        license.setLicense(new CPLicense(C42PermissionBackup.Backup.ALL, C42PermissionPro.CPD.RESTORE));
        license.setAuthenticated(true);
        license.setUsername(me.getUsername());
        license.setPassword("hash");
        license.setSecurityKey(SecurityKeyType.AccountPassword, true, false, null, null);
        // The service's config as its start leaves it: a default authority, and the backup set named.
        final ServiceConfig config = new ServiceConfig();
        config.applyConfig(FileUtils.readFileToString(new File("conf/default.service.xml"), "UTF-8"), false,
                "Backup of this computer");
        config.servicePeer.authority.setValue(new AuthorityLocation());
        final Services services = on(display, Services::getInstance);
        services.receiveMessage(new StatusResponseMessage(me, config.servicePeer.authority.getValue(), OrgType.CONSUMER, false,
                "hash", license, "en_US", null, null, Os.Linux, null, null, null));
        await(display, () -> MainWindow.getInstance());

        // The replies to the desktop's requests for the models: the config, the user and this computer.
        final GetConfigResponseMessage configReply = new GetConfigResponseMessage();
        configReply.setConfigXml(config.toXmlString());
        services.receiveMessage(configReply);
        // The user and computers of the social network, with the central authority's placeholder as the service adds it.
        final User central = new User();
        central.setUserId(1);
        final Computer centralComputer = new Computer(42L);
        centralComputer.setPlaceholder(true);
        centralComputer.setName("Central");
        centralComputer.setCpc(true);
        centralComputer.setAuthorityGuid(4200L);
        centralComputer.setUserId(1);
        centralComputer.setAvailableTarget(true);
        services.receiveMessage(new UsersMessage(7, Arrays.asList(me, central)));
        services.receiveMessage(new ComputersMessage(Arrays.asList(new Computer(1001L, "this computer", 7, true, false,
                true, true, false, true), centralComputer), true));
        // This computer has backed up to itself (a local folder), so the Restore panel offers to restore from it.
        services.receiveMessage(new TargetComputerUsagesMessage(Arrays.asList(new TargetComputerUsage(1001L, 1001L))));
        services.receiveMessage(new PingResponseMessage("ModelLoadedStep1"));
        services.receiveMessage(new PingResponseMessage("ModelLoadedStep2"));
        await(display, () -> MainWindow.getInstance().getCurrentPanel() instanceof BackupPanel ? true : null);

        final StringBuilder shown = new StringBuilder("panels:");
        String restore = null;
        for (Action show : new Action[] { new ShowBackupAction(), new ShowRestoreAction(), new ShowSettingsAction(),
                new ShowHistoryAction(), new ShowFriendsAction(), new ShowDestinationsAction() }) {
            on(display, () -> {
                show.run();
                return null;
            });
            Thread.sleep(500);
            shown.append(' ').append(on(display, () -> MainWindow.getInstance().getCurrentPanel().getClass().getSimpleName()));
            if (show instanceof ShowRestoreAction) {
                restore = on(display, () -> controls((Composite) MainWindow.getInstance().getCurrentPanel(), Label.class,
                        Control::isVisible).stream().map(Label::getText).collect(Collectors.joining("|")));
            }
        }
        return shown + "\nrestore: " + restore;
    }

    private static <T> T on(Display display, Supplier<T> job) {
        final List<T> result = new ArrayList<T>();
        display.syncExec(() -> result.add(job.get()));
        return result.get(0);
    }

    /** Waits for the job, run in the window, to answer something other than null. */
    private static <T> T await(Display display, Supplier<T> job) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            final T found = on(display, job);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("not shown");
    }

    /** The controls of the type inside the parent, in the order they stand. */
    private static <T extends Control> List<T> controls(Composite parent, Class<T> type, Predicate<T> filter) {
        final List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(controls((Composite) child, type, filter));
            }
        }
        return found;
    }
}
