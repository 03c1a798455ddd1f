package com.renrilin.messaging.proxy.pac.parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the PAC script from a file.
 */
public class FilePacScriptSource implements PacScriptSource {
    private final File scriptFile;

    public FilePacScriptSource(File scriptFile) {
        this.scriptFile = scriptFile;
    }

    @Override
    public String getScriptContent() throws IOException {
        return new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return scriptFile.getPath();
    }
}
