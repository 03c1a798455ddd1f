package com.ixlatra.service.upgrade;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigUpgradeToolServiceImpl implements ConfigUpgradeToolInterface {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeToolServiceImpl.class);
    private static final String LEGACY_HANDLER_NAME = "com.renrilin.backup.handler.NoCompressionBackupHandler";

    private final CPService app;
    private boolean deferred;

    public ConfigUpgradeToolServiceImpl(CPService app) {
        this.app = app;
    }

    @Override
    public boolean isDeferred() {
        return deferred;
    }

    @Override
    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * Get the guids of all known target computers. The config id is not used.
     *
     * @param configId
     * @return the destination guids
     */
    @Override
    public List<Long> getDestinations(Long configId) {
        List<Long> destinations = new ArrayList<Long>();
        List<Computer> computers = app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (c.isTarget()) {
                destinations.add(new Long(c.getGuid()));
            }
        }
        return destinations;
    }

    /**
     * Get the list of no compression patterns from a service config. This method only gets a legacy pattern for, at the
     * time, a very common configuration...
     *
     * @param sc
     * @return the patterns, empty if none were found
     */
    @Override
    public List<String> getNoCompressionPatterns(ServiceConfig sc) {

        List<String> patterns = new ArrayList<String>();

        String handlerFile = sc.serviceBackup.backup.handlerFile.getValue();

        try {

            if (LangUtils.hasValue(handlerFile)) {

                File f = new File(handlerFile);
                if (f.exists()) {
                    Properties props = new Properties();
                    FileInputStream in = new FileInputStream(handlerFile);
                    props.load(in);
                    in.close();

                    String patternsList = (String) props.get(LEGACY_HANDLER_NAME);
                    if (LangUtils.hasValue(patternsList)) {
                        patterns.addAll(LangUtils.toList(patternsList));
                    }
                }
            }

        } catch (Exception e) {
            log.error("Exception getting legacy handler rules - handlerFile=" + handlerFile, e);
        }

        return patterns;
    }
}
