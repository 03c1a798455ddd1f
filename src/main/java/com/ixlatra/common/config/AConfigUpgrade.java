/*
 * Base for config upgrade steps, each bound to the ServiceConfig given at construction and applied
 * by the subclass's run. Helpers build log lines naming the concrete class, the upgrade and the
 * config's log id. Others copy a value and its lock flag from an old item to a new one, or add and
 * remove a regex in the config's system-exclude and hidden-file pattern lists, which are reached
 * through sc.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;

import java.io.Serializable;
import java.util.EnumSet;

public abstract class AConfigUpgrade {
  protected final ServiceConfig sc;

  public AConfigUpgrade(ServiceConfig sc) {
    this.sc = sc;
  }

  public abstract void run();

  public String applied(String upgradeName) {
    return "  Applied " + getClass().getSimpleName() + "." + upgradeName + " to " + sc.getLogId();
  }

  public String failed(String upgradeName, String reason) {
    return "  Failed to apply " + getClass().getSimpleName() + "." + upgradeName + " to " + sc.getLogId() + ". " + reason;
  }

  public static <T extends Serializable> void migrate(ConfigItem<T> newItem, ConfigItem<T> oldItem) {
    newItem.setValue(oldItem.getValue());
    newItem.setLocked(oldItem.isLocked());
  }

  protected boolean addSystemExclude(String regex, boolean hidden, EnumSet<Os> os) {
    OsPatternList sysEx = sc.serviceBackup.backup.systemExcludes.getValue();
    OsPatternList hiddenList = sc.serviceBackup.hiddenFiles.getValue();
    // A null set, or one equal to all Os values, stores the pattern once with no Os; otherwise it
    // is stored once per listed Os, and also in the hidden list when hidden is set.
    if (os == null || os.equals(EnumSet.allOf(Os.class))) {
      sysEx.addPattern(regex);
      if (hidden) {
        hiddenList.addPattern(regex);
      }
    } else {
      for (Os o : os) {
        sysEx.addPattern(regex, o);
        if (hidden) {
          hiddenList.addPattern(regex, o);
        }
      }
    }
    return true;
  }

  protected boolean removeSystemExclude(String regex) {
    OsPatternList sysEx = sc.serviceBackup.backup.systemExcludes.getValue();
    OsPatternList hiddenList = sc.serviceBackup.hiddenFiles.getValue();
    sysEx.removePattern(regex);
    sysEx.removePattern(regex, Os.Linux);
    sysEx.removePattern(regex, Os.Macintosh);
    sysEx.removePattern(regex, Os.Solaris);
    sysEx.removePattern(regex, Os.Windows);
    hiddenList.removePattern(regex);
    hiddenList.removePattern(regex, Os.Linux);
    hiddenList.removePattern(regex, Os.Macintosh);
    hiddenList.removePattern(regex, Os.Solaris);
    hiddenList.removePattern(regex, Os.Windows);
    return true;
  }
}
