package com.renrilin.messaging.proxy.pac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.proxy.pac.parser.FilePacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.JavaxPacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.RhinoPacScriptParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles proxy resolution using a Proxy Auto-Configuration(PAC) file
 */
public class ProxyAutoConfig {
    private static final String PROXY_RULE_KEY="PROXY";
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfig.class);

    private final File pacFile;

    public ProxyAutoConfig(File pacFile) {
        this.pacFile = pacFile;
    }

    /**
     * Evaluates the javascript PAC file and returns list of parsed proxies for the target ILocation.
     * @param target The final target URI ILocation
     * @return list of proxy addresses in host:port format returned by the PAC file. Returns an empty list if the
     *         file is missing or evaluation fails
     */
    public List<String> getProxies(ILocation target) throws Exception {
        if (!pacFile.exists()) {
            log.warn("PROXY:: No proxies. File missing: {}", pacFile);
            return new ArrayList<>();
        }
        try
        {
            PacScriptSource scriptSource = new FilePacScriptSource(pacFile);
            String url = target.getFullAddress();
            String host = target.getAddress();

            String result = getScriptParser(scriptSource).evaluate(url, host);
            log.debug("PROXY:: PAC script result = {}", result);

            return parseResult(result);
            
        }
        catch (Exception ex) {
            log.error("PROXY:: Exception evaluating PAC file, will return empty proxy list:", ex);
            return new ArrayList<>();
        }
    }

    private List<String> parseResult(String result) {
        List<String> proxyAddrs = new ArrayList<String>();
        // eg. PROXY host:port;PROXY otherhost:port
        StringTokenizer rules = new StringTokenizer(result, ";");
        while (rules.hasMoreTokens()) {
            String pacRule = rules.nextToken();
            pacRule = pacRule.trim();
            StringTokenizer ruleParts = new StringTokenizer(pacRule, " ");
            if (ruleParts.countTokens() == 2) {
                String ruleType = ruleParts.nextToken();
                if (ruleType.equals(PROXY_RULE_KEY)) {
                    proxyAddrs.add(ruleParts.nextToken());
                }
            }
        }
        return proxyAddrs;
    }
    
    private PacScriptParser getScriptParser(PacScriptSource source) {
    	try {
	        if (isJavaxScriptingAvailable()) {
	        	log.debug("Using javax.script JavaScript engine.");
	            return new JavaxPacScriptParser(source);
	        } else {
	        	log.debug("Using Rhino JavaScript engine.");
	            return new RhinoPacScriptParser(source);
	        }
    	} catch (Exception e) {
    		log.error("PAC parser error.", e);
    		return null;
    	}
    }
    
    
	private boolean isJavaxScriptingAvailable() {
		Object engine = null;
		try {
			Class<?> cls = Class.forName("javax.script.ScriptEngineManager");
			Method m = cls.getMethod("getEngineByMimeType", new Class[] { String.class });
			engine = m.invoke(cls.newInstance(), "text/javascript");
		} catch (ClassNotFoundException e) {
			// Using Rhino parser
		} catch (NoSuchMethodException e) {
			// Method does not exist. Use Rhino parser.
		} catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
			// something else exceptional happened.  Use Rhino parser.
		}
		return engine != null;
	}
}
