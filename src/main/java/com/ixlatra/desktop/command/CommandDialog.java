/*
 * Shows a modal, resizable dialog with a one-line command field and, when a browser widget is
 * available, an HTML view of the results. Pressing Enter passes the typed text to sendCommand.
 * Text starting with "#" is run locally by the CliExecutor and rendered at once. Any other text
 * goes to Services with responseProxy, and the reply arrives later in receiveMessage. Both paths
 * end in processResults, which either closes the dialog or builds one HTML block per result from
 * the title, success and error helpers.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.HTMLEncoder;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Validate;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CommandDialog extends CPDialog {
    private final CliExecutor exec;

    /**
     * Display.getCurrent() is null off the SWT UI thread, so the dialog has to be constructed on
     * that thread for the proxy to get a display.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;
    private Text cmdText;
    private Browser browser;

    private final String initialCommand;

    public CommandDialog(final Shell parent, final CliExecutor exec, final String initialCommand) {
        super(parent, null, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        // A null or empty initial command falls back to "help", which is sent once the browser
        // exists.
        this.initialCommand = LangUtils.hasValue(initialCommand) ? initialCommand : "help";
        this.exec = exec;
    }

    @Override
    public void createControls(final AppComposite view) {
        final CommandDialog self = this;
        form = new CPGridFormBuilder(view);
        form.layout().columns(1).compact();

        cmdText = form.createTextInputNonFiltered();
        form.layout(cmdText).fill(true, false);

        final Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmds, CommonCommand.class, true);
        CliExecutor.addCommandsFromInterface(cmds, ServiceCommand.class, true);
        CliExecutor.addCommandsFromInterface(cmds, DesktopCommand.class, true);

        final CommandKeyListener keyListener = new CommandKeyListener(cmdText);
        cmdText.addKeyListener(keyListener);

        if (AppModel.getInstance().isBrowserAvailable()) {
          browser = new Browser(view, SWT.NONE);
          browser.addTitleListener(new TitleListener() {
              @Override
              public void changed(final TitleEvent event) {
                  // Whatever title a loaded page sets, the shell title is put back to the
                  // localized Command.title string.
                  self.getShell().setText(self.form.getString("Command.title"));
              }
          });
          form.layout(browser).fill(true, true);

          // Deferring the first command lets the dialog finish building; the disposed check covers
          // the dialog being closed before the runnable runs.
          view.getDisplay().asyncExec(new Runnable() {
              @Override
              public void run() {
                  if (!view.isDisposed()) {
                      sendCommand(initialCommand);
                  }
              }
          });
        }
        else {
          // Without a browser, no initial command is sent and results are never rendered.
          browser = null;
        }
    }

    @Override
    public Point getDefaultSize() {
        final Shell parent = getParent();
        final Point parentSize = parent.getSize();
        // Example: a parent of 800x600 gives a dialog of 770x500.
        return new Point(parentSize.x - 30, parentSize.y - 100);
    }

    private class CommandKeyListener implements KeyListener {
        private final Text command;

        public CommandKeyListener(final Text lCommand) {
            command = lCommand;
        }

        @Override
        public void keyPressed(final KeyEvent e) {
        }

        @Override
        public void keyReleased(final KeyEvent e) {
            // SWT reports Enter as '\r', so the command is sent when that key is released.
            if (e.character == '\r') {
                final String text;

                // prop.set is sent as typed, everything else is filtered first
                if (command.getText().startsWith("prop.set")) {
                    text = command.getText();
                } else {
                    text = Validate.filterNoEncode(command.getText());
                }

                // The field is cleared before sending, so the next command can be typed while a
                // remote reply is pending.
                SWTUtil.setText(command, "");

                sendCommand(text);
            }
        }
    }

    public void sendCommand(final String text) {
        // Guards against calls from the deferred initial command or key events arriving after the
        // dialog or field was disposed.
        if (getShell().isDisposed() || cmdText.isDisposed()) {
            return;
        }
        // Example: "#dump" runs "dump" through the local executor; the "#" prefix is stripped
        // before execution but kept in the text shown.
        if (text.startsWith("#")) {
            final List<CommandResult> desktopResults = exec.runAll(text.substring(1));
            processResults(text, desktopResults);
        } else {
            Services.getInstance().sendCommand(text, responseProxy);
            if (browser != null) {
              // The placeholder stays until receiveMessage replaces it with the reply.
              browser.setText("<b>Please wait...</b>");
            }
        }
    }

    public void receiveMessage(final CommandResponseMessage response) {
        if (getShell().isDisposed() || cmdText.isDisposed()) {
            return;
        }

        // Without a browser there is nowhere to show the reply, so any reply closes the dialog.
        if (browser == null) {
            close();
            return;
        }

        // The command text was passed back to us as the command context
        final String commandText = (String) response.getContext();

        if (response.isSuccess()) {
            processResults(commandText, response.getResults());
        } else {
            final String msg = Errors.get(response.getFirstError());
            if (browser != null) {
              // A failed reply shows the command text as a title with no arguments, followed by
              // the message for its first error.
              browser.setText(getCommandTitleHtml(commandText, null) + msg);
            }
        }
    }

    private void processResults(final String commandText, final List<CommandResult> results) {
        if (browser == null) {
            return;
        }

        boolean error = false;
        boolean close = false;
        for (final CommandResult r : results) {
            // Example: one result asking to close and one failing give close=true and error=true,
            // so the dialog stays open and both results are rendered.
            close |= r.isCloseCommandUI();
            error |= !r.isSuccess();
        }

        // close property takes precedence, but don't close if there was an error
        if (!error && close) {
            close();
            return;
        }

        final StringBuilder b = new StringBuilder();
        for (final CommandResult r : results) {
            if (!r.isSuccess() && r.getError().equals(CPErrors.Command.UNKNOWN)) {
                // For an unknown command the whole typed text is shown, and the usual title and
                // error lines for that result are skipped.
                b.append(MessageFormat.format("<p><b>{0}</b></p><p>Unknown command.</p>", commandText));
                continue;
            }

            b.append(getCommandTitleHtml(r.getCommandName(), r.getFlatArguments()));
            if (r.isSuccess()) {
                b.append(getCommandSuccessHtml(r));
            } else {
                b.append(getCommandErrorHtml(r));
            }
        }
        browser.setText(b.toString());
    }

    /**
     * Usage text, descriptions and result text are HTML-encoded.
     */
    private Object getCommandErrorHtml(final CommandResult r) {
        // Returns an HTML string for each known error. Any other error gives the enum name plus
        // the HTML-encoded result. For example, an error named X with result "a<b" gives "X :
        // a&lt;b".
        final Enum error = r.getError();

        if (error.equals(CPErrors.Command.USAGE)) {
            String usage = r.getCommandUsage();
            if (LangUtils.hasValue(usage)) {
                usage = HTMLEncoder.encode(usage);
            } else {
                usage = "";
            }

            String desc = r.getCommandDescription();
            if (LangUtils.hasValue(desc)) {
                desc = HTMLEncoder.encode(desc);
            } else {
                desc = "";
            }

            return MessageFormat.format("<p>Usage:</p><blockquote><pre>{0}</pre></blockquote><p>{1}</p>", usage, desc);
        }

        if (error.equals(CPErrors.Command.UNKNOWN)) {
            return "Unknown command";
        }

        if (error.equals(CPErrors.Global.PERMISSION_DENIED)) {
            return "Permission denied.";
        }

        if (error.equals(CPErrors.Command.BLOCKED_PROPERTY)) {
            return "The property can not be changed.";
        }

        if (error.equals(CPErrors.Global.SYSTEM)) {
            String result = "";
            if (r.getResult() != null) {
                result = " : " + HTMLEncoder.encode(r.getResult().toString());
            }
            return "System Error" + result;
        }

        String result = error.name();
        if (r.getResult() != null) {
            result += " : " + HTMLEncoder.encode(r.getResult().toString());
        }
        return result;
    }

    private Object getCommandSuccessHtml(final CommandResult r) {
        final Object o = r.getResult();
        // For help, the result is the collection of CommandInfo built by HelpCommand, rendered as
        // one table row per command with its aliases after the name.
        if (r.getCommandName().equals("help")) {
            final StringBuilder sb = new StringBuilder(
                    "<p><code>command<br>command ? - usage</code></p><table border=\"0\"><tr><td><b>Name</b></td><td><b>Description</b></td></tr>");
            final Collection<CommandInfo> cmds = (Collection<CommandInfo>) o;
            for (final CommandInfo ci : cmds) {
                final String aliases = LangUtils.toString(ci.getAliases(), " (", ",", ")");
                final String msg = MessageFormat.format("<tr><td valign=\"top\">{0}{1}</td><td>{2}</td></tr>",
                        ci.getName(), aliases, ci.getDescription());
                sb.append(msg);
            }
            sb.append("</table>");
            return sb.toString();
        }

        if (r.getCommandName().equals("guid")) {
            return "GUID is " + r.getResult();
        }

        if (r.getCommandName().equals("prop.show")) {
            // prop.show returns a map of names to values; String.valueOf turns a null value into
            // the text "null" instead of failing on encode.
            final Map<String, String> matches = (Map<String, String>) o;
            final Set<String> keySet = matches.keySet();
            final StringBuilder b = new StringBuilder();
            for (final String name : keySet) {
                b.append(MessageFormat.format("<p><b>{0}</b><br><code>{1}</code></p>\n", HTMLEncoder.encode(name),
                        HTMLEncoder.encode(String.valueOf(matches.get(name)))));
            }
            return b.toString();
        }

        if (r.getCommandName().equals("prop.set")) {
            return "<p>The system property has been set. Some system properties require a restart before they are recognized.</p>";
        }

        // Any other command shows its result's text HTML-encoded in a pre block, or the localized
        // success string when the result is null.
        if (r.getResult() != null) {
            return "<pre>" + HTMLEncoder.encode(r.getResult().toString()) + "</pre>";
        }

        return getString("Command.result.success");
    }

    private String getCommandTitleHtml(final String cmd, final String args) {
        final StringBuilder b = new StringBuilder();
        // The command name is inserted as given, and the arguments are appended only when
        // non-empty.
        b.append(MessageFormat.format("<p><b>{0}</b> ", cmd));
        if (LangUtils.hasValue(args)) {
            b.append(args);
        }
        b.append("</p>");
        return b.toString();
    }
}
