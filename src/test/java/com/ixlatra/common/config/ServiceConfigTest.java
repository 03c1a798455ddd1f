package com.ixlatra.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPService;
import com.renrilin.utils.Os;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ServiceConfigTest {

    /** Loads conf/default.service.xml under a "my" layer in a temp folder, as the service does. */
    private static ServiceConfig load(File my) throws Exception {
        final ServiceConfig config = new ServiceConfig(null, CPService.getAppBaseName());
        config.setConfigXmlFile(my);
        config.load(CPService.getAppBaseName(), CPVersion.getVersion());
        return config;
    }

    @Test
    void defaultLayerIsReadAndChangesAreWrittenBackAndReread() throws Exception {
        // not a JUnit temp folder: AppConfig.save skips paths holding "junit"
        final Path dir = Files.createTempDirectory("cfg");
        final File my = dir.resolve("my.service.xml").toFile();
        Files.writeString(my.toPath(), "<config id=\"service\" version=\"8\"><serviceBackupConfig><backupConfig>"
                + "<cachePath>" + dir.resolve("cache") + "</cachePath><manifestPath>" + dir.resolve("archives")
                + "</manifestPath></backupConfig></serviceBackupConfig></config>");
        try {
            ServiceConfig config = load(my);
            assertEquals(4243, config.serviceUI.servicePort.getValue());
            assertEquals("localhost:4243", config.serviceUI.getServiceLocation().getFullAddress());
            assertEquals(dir.resolve("archives") + "/", config.serviceBackup.backup.manifestPath.getValue());
            assertTrue(dir.resolve("cache").toFile().isDirectory());

            config.serviceUI.servicePort.setValue(5243);
            config.save();
            config = load(my);
            assertEquals(5243, config.serviceUI.servicePort.getValue());
            assertEquals(CPVersion.getVersion(), config.installVersion.getValue());
        } finally {
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    @Test
    void lockedItemKeepsItsValue() throws Exception {
        final ServiceConfig config = new ServiceConfig();
        config.applyConfig("<config id=\"service\" version=\"8\"><serviceUIConfig>"
                + "<connectCheck locked=\"true\">5</connectCheck></serviceUIConfig></config>", false, "Backup");
        assertEquals(5L, config.serviceUI.connectCheck.getValue());
        config.serviceUI.connectCheck.setValue(9L);
        assertEquals(5L, config.serviceUI.connectCheck.getValue());
        assertTrue(config.toXmlString().contains("locked=\"true\""));
    }

    @Test
    void upgradeV4RemovesTheMailExcludeThatV3Added() {
        final ServiceConfig config = new ServiceConfig();
        final String mail = ".*/Library/Mail/.*/Info.plist";
        new ConfigUpgradeV3(config).run();
        assertTrue(config.serviceBackup.backup.systemExcludes.getValue().contains(mail, Os.Macintosh));
        new ConfigUpgradeV4(config).run();
        assertFalse(config.serviceBackup.backup.systemExcludes.getValue().contains(mail, Os.Macintosh));
        assertFalse(config.serviceBackup.hiddenFiles.getValue().contains(mail, Os.Macintosh));
    }
}
