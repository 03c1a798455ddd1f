package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * The application's error codes, grouped by where they arise. Peer messages carry them as
 * "class|NAME", so a constant's name is part of the protocol.
 */
public class CPErrors {

    public enum Global {
        SYSTEM, CPC_UNAVAILABLE, LOGIN_REQUIRED, NOT_AUTHORIZED, PERMISSION_DENIED, TIMED_OUT, UPGRADING, BLANK_NAME,
        INVALID_MANIFEST_PATH, DRIVE_PATH_ALREADY_USED
    }

    public enum Command {
        UNKNOWN, USAGE, BLOCKED_PROPERTY, INVALID_COMPUTER
    }

    public enum Login {
        FAILED, INVALID_NAME, INVALID_EMAIL, INVALID_PASSWORD, INCORRECT_LOGIN_PASSWORD, INCORRECT_ANSWER,
        INVALID_REGISTRATION_KEY, USERNAME_IS_AN_EMAIL, COMPUTER_LIMIT_REACHED, LDAP_ERROR, CPC_VERSION_OLD,
        CPC_VERSION_NEW, BLOCKED_REGISTRATION, CLIENTS_BLOCKED, DEFERRED_PASSWORD_REQUIRES_EXISTING_USER, DUPLICATE_GUID,
        SLAVE_CLUSTER, TOO_BUSY, TOO_MANY_ATTEMPTS, REATTEMPT_LOGIN, ADDITIONAL_AUTH_FACTOR_REQUIRED
    }

    /**
     * Errors that make the client drop its authorization.
     */
    public enum Reauthorize {
        DEAUTHORIZED, INVALID_MODEL, REASSIGN_IDENTITY
    }

    public enum AccountInformation {
        LICENSE_KEY_INVALID, SERVER_ADDRESS_MISSING, SERVER_ADDRESS_INVALID, SERVER_SECONDARY_ADDRESS_INVALID
    }

    public enum LicenseActivation {
        INELIGIBLE_LICENSE, LICENSE_DOES_NOT_EXIST, LICENSE_UNAVAILABLE
    }

    public enum AddFriendDestination {
        UNKNOWN_OFFER_CODE, OWN_COMPUTER
    }

    public enum Config {
        CONFLICTING_CONFIG, INVALID_CONFIG
    }

    public enum CustomDataKeyValidation {
        INVALID_KEY_TYPE, NO_DATA_KEY_CHECKSUM_FOUND, INVALID_DATA_KEY
    }

    public enum PrivatePasswordValidation {
        INVALID_KEY_TYPE, INVALID_DEVICE_GUID, INVALID_PASSWORD, NO_DATA_KEY_FOUND
    }

    public enum Import {
        ARCHIVE_NOT_FOUND, ARCHIVE_ALREADY_EXISTS, INVALID_ARCHIVE, FOLDER_DENIED, ACCOUNT_DENIED, FRIEND_DENIED
    }

    public enum Migration {
        RESTORE_IN_PROGRESS, IMPORT_IN_PROGRESS, RESTORE_FAILED, IMPORT_FAILED
    }

    public enum PreferencesPanel {
        MACHINE_NAME_BLANK, INVALID_DAYS, INVALID_MINUTES, INVALID_SCAN_TIME, INVALID_REGULAR_EXPRESSION,
        BACKUP_WARNING_TOO_LARGE, MAX_VERSIONS_INVALID, LOCATION_BIND_FAILED, NETWORK_PORT_INVALID,
        SECURITY_INVALID_CUSTOM_KEY, TWITTER_SETUP, TWITTER_BAD_PIN, NO_WIRELESS_NETWORKS, MISSING_MESSAGE_BUFFER_SIZE
    }

    public enum Restore {
        NO_SPACE, READ_ONLY, INCORRECT_GUEST_PASSWORD, INVALID_KEY, INCORRECT_KEY
    }

    /**
     * An error code with the parameters of its message. Two errors are equal when their codes are,
     * whatever the parameters.
     */
    public static class Error implements Serializable {

        private static final long serialVersionUID = -4263195046474370853L;

        private final Enum id;
        private final String[] params;

        public Error(Enum id, String... params) {
            this.id = id;
            this.params = params;
        }

        public Enum getId() {
            return id;
        }

        public String[] getParams() {
            return params;
        }

        /**
         * @return the first Reauthorize code among the errors, or null
         */
        public static Reauthorize getReauthorizeError(Collection<? extends Enum<?>> errors) {
            for (Enum<?> e : errors) {
                if (e instanceof Reauthorize) {
                    return (Reauthorize) e;
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Error && id.equals(((Error) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            final String name = id.getClass().getSimpleName() + "." + id.name();
            return params == null || params.length == 0 ? name : name + Arrays.toString(params);
        }
    }
}
