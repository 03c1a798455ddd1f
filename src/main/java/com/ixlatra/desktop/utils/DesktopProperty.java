/*
 * String keys under which DesktopProperties reads and writes its settings; the nested group holds
 * the keys for message display entries.
 */
package com.ixlatra.desktop.utils;

public interface DesktopProperty {
    // keys
    final String COMPUTER_ID = "computerId";
    final String POLLER_PERIOD = "pollerPeriod";
    final String CONNECT_RETRY_DELAY = "connectRetryDelay";
    final String CONNECT_RETRY_ATTEMPTS = "connectRetryAttempts";
    final String WINDOW = "window";
    final String EXPANDED_DESTINATIONS = "expandedDestinations";
    final String DEV_CONFIG_NAME = "devConfigName";
    final String LOCK_SIZE = "lockSize";
    final String LOCALE = "locale";
    final String TREE_BATCH_SIZE = "treeBatchSize";
    final String PLUS = "plus";
    final String TEXT_SHOW_NAMES = "i18n.showNames";
    final String LOGIN = "login";

    /**
     * These names share the "MessageDisplayed." prefix, which keeps them apart from the plain keys
     * above.
     */
    public interface MessageDisplayed {
        final String SUGGEST_UPGRADE = "MessageDisplayed.SuggestUpgrade";
        final String UPGRADE_REMINDER = "MessageDisplayed.UpgradeReminder";
    }
}
