package com.ixlatra.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeM29CloudExcludesTest {

    @Test
    void excludesBrowserCookieDatabases(@TempDir Path dir) {
        final ServiceConfig config = new ServiceConfig();
        // a JUnit temp folder: AppConfig.save skips paths holding "junit"
        config.setConfigXmlFile(new File(dir.toFile(), "my.service.xml"));
        final CPService app = new CPService() {
            @Override
            public ServiceConfig getConfig() {
                return config;
            }
        };
        new UpgradeM29CloudExcludes().run(app);
        assertTrue(config.serviceBackup.backup.hostSystemExcludes.getValue()
                .match("/home/u/.mozilla/firefox/a1b2.default/cookies.sqlite"));
    }
}
