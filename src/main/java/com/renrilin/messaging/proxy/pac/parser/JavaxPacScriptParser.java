package com.renrilin.messaging.proxy.pac.parser;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Evaluates the PAC script with the JavaScript engine of javax.script, when the runtime has one.
 */
public class JavaxPacScriptParser implements PacScriptParser {
    private final PacScriptSource source;
    private final ScriptEngine engine;

    /**
     * @throws ProxyEvaluationException when the runtime has no javax.script JavaScript engine.
     */
    public JavaxPacScriptParser(PacScriptSource source) throws ProxyEvaluationException {
        this.source = source;
        this.engine = new ScriptEngineManager().getEngineByMimeType("text/javascript");
        if (engine == null) {
            throw new ProxyEvaluationException("No javax.script JavaScript engine is available.");
        }
    }

    @Override
    public PacScriptSource getScriptSource() {
        return source;
    }

    @Override
    public String evaluate(String url, String host) throws ProxyEvaluationException {
        try {
            engine.eval(RhinoPacScriptParser.PAC_FUNCTIONS);
            engine.eval(source.getScriptContent());
            return String.valueOf(((Invocable) engine).invokeFunction("FindProxyForURL", url, host));
        } catch (Exception e) {
            throw new ProxyEvaluationException("Error evaluating the PAC script " + source, e);
        }
    }
}
