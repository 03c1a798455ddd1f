/*
 * Writes a properties file whose versions are each one step past the running build's CPVersion
 * values. The numeric version gets plus one, and the product and client version strings get their
 * last character bumped.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.CPVersion;

import java.io.FileWriter;

/**
 * Generates a cp_version.properties file for use in testing purposes.
 */
public class GenerateTestVersion {

    public static void main(String[] args) throws Exception {
        // Exactly one argument is accepted: the output path.
        if (args == null || args.length < 1 || args.length > 1) {
            throw new Exception("User must supply a filename as an argument.");
        }
        try {
            // Passing false overwrites any existing file instead of appending to it.
            FileWriter fw = new FileWriter(args[0], false);

            Long testCurrentVersion = CPVersion.getVersion() + 1L;
            fw.write("\ncp_version=" + testCurrentVersion.toString());

            String testCurrentVersionString = incrementStringVersion(CPVersion.getProductVersion());
            String testCurrentNameString = incrementStringVersion(CPVersion.getClientProductVersion());

            fw.write("\ncp_version_name=" + testCurrentVersionString);
            fw.write("\ncp_version_client_name=" + testCurrentNameString);

            fw.close();
        } catch (Exception e) {
            System.out.println("Unable to write to file=" + args[0] + e);
        }
    }

    private static String incrementStringVersion(String version) {
        final int lastChar = version.length() - 1;
        final String finalChar = version.substring(lastChar);
        // Only the final character is parsed, so "3.2.9" becomes "3.2.10", while a non-digit last
        // character throws NumberFormatException, which the catch in main reports.
        final String newVersion = version.substring(0, lastChar) + (Integer.valueOf(finalChar).intValue() + 1);
        return newVersion;
    }
}
