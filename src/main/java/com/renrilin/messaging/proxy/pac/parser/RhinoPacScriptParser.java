package com.renrilin.messaging.proxy.pac.parser;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates the PAC script with the Rhino JavaScript engine.
 */
public class RhinoPacScriptParser implements PacScriptParser {

    /**
     * The PAC helper functions that a script may call; DNS lookups are done by java.net.InetAddress.
     */
    static final String PAC_FUNCTIONS = ""
            + "function dnsResolve(host) { try { return String(java.net.InetAddress.getByName(host).getHostAddress()); } catch (e) { return null; } }\n"
            + "function myIpAddress() { try { return String(java.net.InetAddress.getLocalHost().getHostAddress()); } catch (e) { return '127.0.0.1'; } }\n"
            + "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
            + "function dnsDomainIs(host, domain) { return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }\n"
            + "function localHostOrDomainIs(host, hostdom) { return host == hostdom || hostdom.indexOf(host + '.') == 0; }\n"
            + "function isResolvable(host) { return dnsResolve(host) != null; }\n"
            + "function dnsDomainLevels(host) { return host.split('.').length - 1; }\n"
            + "function pacAddr(ip) { var b = ip.split('.'); return ((b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3]) >>> 0; }\n"
            + "function isInNet(host, pattern, mask) { var ip = dnsResolve(host);"
            + " if (ip == null || !/^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(ip)) return false;"
            + " return ((pacAddr(ip) & pacAddr(mask)) >>> 0) == ((pacAddr(pattern) & pacAddr(mask)) >>> 0); }\n"
            + "function shExpMatch(str, shexp) { return new RegExp('^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&')"
            + ".replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(str); }\n"
            + "function weekdayRange(wd1, wd2, gmt) { var days = ['SUN', 'MON', 'TUE', 'WED', 'THU', 'FRI', 'SAT'];"
            + " if (wd2 == 'GMT') { gmt = wd2; wd2 = undefined; } var now = new Date();"
            + " var d = gmt == 'GMT' ? now.getUTCDay() : now.getDay(); var a = days.indexOf(wd1);"
            + " var b = wd2 === undefined ? a : days.indexOf(wd2); return a <= b ? (d >= a && d <= b) : (d >= a || d <= b); }\n"
            + "function timeRange(h1, h2, gmt) { if (h2 == 'GMT') { gmt = h2; h2 = undefined; } var now = new Date();"
            + " var h = gmt == 'GMT' ? now.getUTCHours() : now.getHours();"
            + " return h2 === undefined ? h == h1 : (h1 <= h2 ? (h >= h1 && h < h2) : (h >= h1 || h < h2)); }\n";

    private final PacScriptSource source;

    public RhinoPacScriptParser(PacScriptSource source) {
        this.source = source;
    }

    @Override
    public PacScriptSource getScriptSource() {
        return source;
    }

    @Override
    public String evaluate(String url, String host) throws ProxyEvaluationException {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
            cx.evaluateString(scope, source.getScriptContent(), source.toString(), 1, null);
            Object findProxy = scope.get("FindProxyForURL", scope);
            if (!(findProxy instanceof Function)) {
                throw new ProxyEvaluationException("The PAC script has no FindProxyForURL function: " + source);
            }
            Object result = ((Function) findProxy).call(cx, scope, scope, new Object[] { url, host });
            return Context.toString(result);
        } catch (IOException | RhinoException e) {
            throw new ProxyEvaluationException("Error evaluating the PAC script " + source, e);
        } finally {
            Context.exit();
        }
    }
}
