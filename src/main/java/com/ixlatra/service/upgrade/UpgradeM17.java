/*
 * Upgrade step that sets the outbound message buffer size and extends the backup system-exclude
 * patterns. isAlreadyApplied requires the buffer size to match and, on Mac or Windows, uses the
 * first pattern of that platform's array as a marker; run applies the size, adds the platform
 * patterns plus app cache and log patterns, and saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Raises the outbound message buffer size and adds new system excludes.
 */
public class UpgradeM17 implements IUpgrade {
  private static final int OUTBOUND_BUFFER_SIZE = 1310720;
  /**
   * Kept as the first entry of NEW_SYS_EX_MAC, so its presence signals that the Mac patterns were
   * added.
   */
  private static final String NEW_SYS_EX_MAC_TEST = ".*/Library/Caches/";
  private static final String[] NEW_SYS_EX_MAC = {
    NEW_SYS_EX_MAC_TEST,
    ".*\\.Spotlight-.*/",    
    "/Network/",
    "/tmp/",
    "/cores/",
    "/afs/",
    "/automount/",
    "/private/tmp/",
    "/private/var/run/",
    "/private/var/spool/postfix/",
    "/private/var/vm/",
    "/Previous Systems.localized.*",
    "/lost+found/",
  };
  private static final String NEW_SYS_EX_WIN_TEST = ".*/Temporary Internet Files/";
  private static final String[] NEW_SYS_EX_WIN = {
    NEW_SYS_EX_WIN_TEST,
    ".*\\$RECYCLE\\.BIN/"
  };

  @Override
  public boolean isAlreadyApplied(CPService app) {
    final ServiceConfig config = app.getConfig();
    if (config.servicePeer.outboundMessageBufferSize.getValue() != OUTBOUND_BUFFER_SIZE) {
      return false;
    }

    final IPatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
    if (SystemProperties.isOs(Os.Macintosh)) {
      return systemExcludes.contains(NEW_SYS_EX_MAC_TEST);
    } else if (SystemProperties.isOs(Os.Windows)) {
      return systemExcludes.contains(NEW_SYS_EX_WIN_TEST);
    }
    // On platforms other than Mac and Windows, a matching buffer size alone counts as applied.
    return true;
  }

  @Override
  public boolean run(CPService app) {
    final ServiceConfig config = app.getConfig();
    config.servicePeer.outboundMessageBufferSize.setValue(OUTBOUND_BUFFER_SIZE);
    final IPatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
    if (SystemProperties.isOs(Os.Macintosh)) {
      for (String sysEx : NEW_SYS_EX_MAC) {
        systemExcludes.addPattern(sysEx);
      }
    } else if (SystemProperties.isOs(Os.Windows)) {
      for (String sysEx : NEW_SYS_EX_WIN) {
        systemExcludes.addPattern(sysEx);
      }
    }
    // Also add the app cache and log directory to the system excludes
    // This accommodates all installation locations, not just the C42 default ones.
    systemExcludes.addPattern(".*/" + CPService.getAppBaseName() + ".*/cache/.*");
    // For an app base name of Foo, this matches any path with a segment starting with Foo that
    // contains a log directory.
    systemExcludes.addPattern(".*/" + CPService.getAppBaseName() + ".*/log/.*");
    if (SystemProperties.isOs(Os.Macintosh)) {
      systemExcludes.addPattern(".*\\.Spotlight-V100/");
      systemExcludes.addPattern(".*\\.fseventsd.*");
    }
    config.save();
    // Returns false after saving, the same as the other upgrade steps shown.
    return false;
  }
}
