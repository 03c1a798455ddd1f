/*
 * Shows and changes proxy settings. args[0] selects the action and defaults to info. enable,
 * disable and url change the useProxy flag or the PAC URL and then reconnect all peers. refresh
 * fetches the remote PAC file, and test resolves a URL against the local PAC file. debug turns on
 * proxy debug logging. Every action except an unknown one ends with a status report, preceded by
 * any message the action produced.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.proxy.ProxyAutoConfigService;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.Level;

public class ProxyCommand extends AServiceCommand {

    public interface Option {
        String INFO = "info";
        String ENABLE = "enable";
        String DISABLE = "disable";
        String REFRESH = "refresh";
        String TEST = "test";
        String URL = "url";
        String DEBUG = "debug";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        // Holds the action's message, which always ends with a blank line, and is later prefixed
        // to the status report.
        String str = "";
        boolean reconnectAll = false;
        final ServicePeerConfig c = app.getConfig().servicePeer;
        final String param = (args.length > 0) ? args[0] : Option.INFO;

        if (param.equalsIgnoreCase(Option.INFO)) {
            // do nothing
        } else if (param.equalsIgnoreCase(Option.ENABLE)) {
            c.useProxy.setValue(true);
            reconnectAll = true;
        } else if (param.equalsIgnoreCase(Option.DISABLE)) {
            c.useProxy.setValue(false);
            reconnectAll = true;
        } else if (param.equalsIgnoreCase(Option.REFRESH)) {
            try {
                ProxyAutoConfigService.fetchRemotePACFile();
            } catch (final DebugException e) {
                str = e.getMessage() + "\n\n";
            }
        } else if (param.equalsIgnoreCase(Option.URL)) {
            // url always turns the proxy on. Without a second argument, the URL is cleared and the
            // report shows "automatic".
            c.useProxy.setValue(true);
            if (args.length > 1) {
                c.remotePACFileUrl.setValue(args[1]);
            } else {
                c.remotePACFileUrl.setValue(null);
            }
            reconnectAll = true;
        } else if (param.equalsIgnoreCase(Option.TEST) && args.length > 1 && LangUtils.hasValue(args[1])) {
            final String url = args[1];
            final String localFilename = CpsFolders.getPACFile();
            if (LangUtils.hasValue(localFilename)) {
                File file = new File(localFilename);
                if (file.exists()) {
                    // Evaluates the local PAC file for the given location; an empty list is
                    // reported as no proxies.
                    ProxyAutoConfig pac = new ProxyAutoConfig(file);
                    final Location loc = new Location(url);
                    final List<String> proxies = pac.getProxies(loc);
                    if (proxies.isEmpty()) {
                        str = "No proxies returned.\n\n";
                    } else {
                        str = LangUtils.toString(proxies) + "\n\n";
                    }
                } else {
                    str = "Local PAC file doesn't exist, file=" + file + "\n\n";
                }
            } else {
                str = "No local filename defined for PAC file.\n\n";
            }
        } else if (param.equalsIgnoreCase(Option.DEBUG)) {
            C42LoggerConfig.setLevel("com.renrilin.messaging.proxy", Level.DEBUG);
            str = "Proxy DEBUG logging enabled.\n\n";
        } else {
            // Unknown actions throw instead of setting a usage error on the result.
            throw new CommandUsageException();
        }

        if (reconnectAll) {
            // Runs once, only for enable, disable and url, after the config value has changed.
            Authorizer.reconnectAll();
        }

        String pacUrl = c.remotePACFileUrl.getValue();
        pacUrl = LangUtils.hasValue(pacUrl) ? pacUrl : "automatic";
        String downloadUrl = ProxyAutoConfigService.getLastDownloadedUrl();
        downloadUrl = LangUtils.hasValue(downloadUrl) ? downloadUrl : "none";
        String localFile = CpsFolders.getPACFile();
        localFile = (new File(localFile)).exists() ? localFile : "none";
        // With the proxy off and nothing set, the report reads "Enabled: false", "PAC URL:
        // automatic", "Last downloaded PAC URL: none" and "Local file: none", one per line.
        str = MessageFormat.format("{0}Enabled: {1}\nPAC URL: {2}\nLast downloaded PAC URL: {3}\nLocal file: {4}",
                str, c.useProxy.getValue(), pacUrl, downloadUrl, localFile);
        result.setResult(str);
    }
}
