/*
 * Stores and loads the port, a random token and the address used to reach the UI service, as one
 * comma-separated line in a file under the library folder for the configured app name.
 * setUIConnectionDetails makes a new UUID token on each call, creates the file and its folders
 * when missing and writes port,token,address. getUIConnectionDetails reads the line back, and
 * hasUIConnectionDetails compares the stored port and address with given ones.
 */
package com.ixlatra.service.ui;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads and writes the csv content of the .ui_info file
 *
 */
public class UIInfoUtility {
    private static final Logger log = LoggerFactory.getLogger(UIInfoUtility.class);
    private static final String appBaseName = SystemProperties.getOptional("appBaseName", "CrashPlan");
    /**
     * Resolved once at class load from the optional appBaseName property.
     */
    public static final String FILEPATH = ClientCommonFolders.getLibrary(appBaseName) + "/" + ".ui_info";

    public static class UIConnectionDetailsResult {
        final String token;
        final String port;
        final String address;

        /**
         * Parameters come in port, token, address order, the same order the CSV enum gives the
         * file.
         */
        private UIConnectionDetailsResult(final String port, final String token, final String address) {
            this.token = token;
            this.port = port;
            this.address = address;
        }

        public String getToken() {
            return token;
        }

        public Integer getPort() {
            // Parses on every call, so an empty or non-numeric port, as left by a failed read,
            // throws NumberFormatException.
            return Integer.parseInt(this.port);
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Field order in the .ui_info file.
     */
    private static enum CSV {
        /**
         * Ordinals serve as array indexes into the split line, so reordering these constants
         * changes how the file is read; the write order in setUIConnectionDetails has to be kept
         * in step by hand.
         */
        PORT, TOKEN, ADDRESS;
    }

    /**
     * Gets the service client UI connection info: port, token and address. Fields that can't be read are left empty.
     */
    public static UIConnectionDetailsResult getUIConnectionDetails() {
        String token = "";
        String port = "";
        String address = "";

        try {
            String csvLocation = FILEPATH;
            String rawcsv = FileUtility.readTextFile(csvLocation).trim();
            String[] csv = rawcsv.split(",");
            port = csv[CSV.PORT.ordinal()];
            token = csv[CSV.TOKEN.ordinal()];
            if (csv.length > 2) { // address field is optional
                address = csv[CSV.ADDRESS.ordinal()];
            }
            log.info("Loaded address={}, port={}, and token from location={}", address, port, csvLocation);
        } catch (IndexOutOfBoundsException e) {
            log.error("Missing an expected field in the .ui_info file; continuing, it will be recreated.");
        } catch (FileNotFoundException e) {
            log.error("Unable to find a file to read the token and port out of, Maybe not yet initialized?", e);
        } catch (IOException e) {
            log.error("Unable to find a file to read the token and port out of due to IO, check that the file is readable?", e);
        }

        return new UIConnectionDetailsResult(port, token, address);
    }

    public static UIConnectionDetailsResult setUIConnectionDetails(String address, String port) {
        // A new token on each call replaces whatever token the file held.
        String token = UUID.randomUUID().toString();
        try {
            File uiInfoFile = new File(FILEPATH);
            boolean restrictToUser = !SystemProperties.isRootInstall();
            if (!uiInfoFile.exists()) {
                if (!(uiInfoFile.getParentFile().exists() || uiInfoFile.getParentFile().mkdirs())) {
                    throw new IOException("Unable to create parent folders for .ui_info file. folder=" + uiInfoFile.getParent());
                }
                if (!uiInfoFile.createNewFile()) {
                    throw new IOException("Unable to create .ui_info file. file=" + uiInfoFile);
                }
                uiInfoFile.setWritable(true, true);
                // For a non-root install only the owner may read the file, otherwise everyone may;
                // writing is owner-only in both cases, and these permissions are set only when
                // this call creates the file.
                uiInfoFile.setReadable(true, restrictToUser);
            }

            StringBuilder builder = new StringBuilder();
            builder.append(port);
            builder.append(",");
            builder.append(token);
            builder.append(",");
            builder.append(address);
            byte[] bytesToWrite = Utf8.getBytes(builder.toString());
            String location = FILEPATH;
            FileUtility.writeBytesParanoid(location, bytesToWrite);
            log.info("Wrote address={}, port={}, and token to location={}", address, port, location);
        } catch (IOException e) {
            log.error("Unable to find a file to read the address, token, and port out of due to IO, check that the file is readable?", e);
        }

        // Returned even after an IOException, so the caller receives a token that may never have
        // been written.
        return new UIConnectionDetailsResult(port, token, address);
    }

    public static boolean hasUIConnectionDetails(String address, Integer port) {
        File marker = new File(FILEPATH);
        if (marker.isFile()) {
            UIConnectionDetailsResult result = getUIConnectionDetails();
            // An empty or non-numeric stored port makes getPort throw here; that is treated as no
            // match.
            try {
                return result.getPort().equals(port.intValue()) && result.getAddress().equals(address);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return false;
    }
}
