/*
 * Converts Java NIO ACL entries to and from the text form "principal:permissions:flags:type",
 * where permissions and flags are slash-separated enum names. fromString and fromArray parse text
 * into AclEntry objects and resolve the principal through the default file system's lookup
 * service. fromAclEntry and fromAclEntryList write text through the sorted helpers, so the order
 * of permissions and flags in the text does not depend on set iteration order. Parsing drops
 * entries it cannot resolve by returning null, but throws on a wrong field count.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AclEntryUtil {

    private static final Logger log = LoggerFactory.getLogger(AclEntryUtil.class);

    /**
     * Separates the four fields, so a principal name that contains it splits into extra fields and
     * fails the field-count check.
     */
    private static final String ACL_SEP = ":";
    private static final String ACL_INNER_SEP = "/";

    /**
     * These are the field positions after splitting; ACL_STRING_SIZE is the exact field count that
     * fromString requires.
     */
    private static final int USER_IDX = 0;
    private static final int PERM_IDX = 1;
    private static final int FLAG_IDX = 2;
    private static final int TYPE_IDX = 3;

    private static final int ACL_STRING_SIZE = 4;


    /**
     * Returns null when the principal is unknown or its lookup fails, or when the type is not an
     * AclEntryType name. It throws only when the text does not split into exactly four fields.
     * String.split drops trailing empty fields, so "guest:READ_DATA::" gives three fields and
     * throws, while "guest:READ_DATA::ALLOW" gives four with an empty flags field.
     */
    public static AclEntry fromString(String acl) throws IllegalArgumentException {
        AclEntry.Builder builder = AclEntry.newBuilder();
        String[] aclItems = acl.split(ACL_SEP);
        if (aclItems.length == ACL_STRING_SIZE) {
            // user principal
            String user = aclItems[USER_IDX];
            UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();

            // The lookup runs first, so an entry for a principal missing on this machine is
            // dropped before any other field is parsed.
            try {
                UserPrincipal userPrincipal = lookupService.lookupPrincipalByName(user);
                builder.setPrincipal(userPrincipal);
            } catch (UserPrincipalNotFoundException e) {
                log.debug("User={} referenced in this ACL doesn't exist locally, dropping this ACL entry; acl={}", user, acl);
                return null;
            } catch (Exception e) {
                log.warn("Exception trying to find user referenced in ACL, skipping entry; user={}, acl={}", user, acl, e);
                return null;
            }

            // permissions
            Set<AclEntryPermission> aclEntryPerms = getPerms(aclItems[PERM_IDX]);
            // An empty set leaves the builder's default empty permissions, so the entry is still
            // built rather than discarded; flags below work the same way.
            if (LangUtils.hasElements(aclEntryPerms)) {
                builder.setPermissions(aclEntryPerms);
            } else {
                log.debug("ACL had empty or invalid permissions set, not adding these permissions to ACL; acl={}", acl);
            }

            // flags
            Set<AclEntryFlag> aclEntryFlags = getFlags(aclItems[FLAG_IDX]);
            if (LangUtils.hasElements(aclEntryFlags)) {
                builder.setFlags(aclEntryFlags);
            } else {
                log.debug("ACL had empty or invalid flags set, not adding these flags to this ACL; acl={}", acl);
            }

            // type
            try {
                // valueOf needs the exact constant name, such as "ALLOW"; "allow" fails and the
                // whole entry is dropped.
                AclEntryType aclType = AclEntryType.valueOf(aclItems[TYPE_IDX]);
                builder.setType(aclType);
            } catch (IllegalArgumentException e) {
                log.warn("ACL had invalid type, skipping this ACL; acl={}", acl);
                return null;
            }

            // build acl entry
            return builder.build();
        } else {
            log.debug("Invalid ACL string, can't parse, skipping; acl={}", acl);
            throw new IllegalArgumentException("Invalid ACL string, can't parse");
        }
    }

    /**
     * Splits on "/" and keeps each part that names an AclEntryPermission, so "READ_DATA/BOGUS"
     * gives {READ_DATA} and "" gives an empty set. The blank check trims the part but valueOf does
     * not, so " READ_DATA" is logged and skipped as unmappable.
     */
    private static Set<AclEntryPermission> getPerms(String perms) {
        Set<AclEntryPermission> permsSet = new HashSet<AclEntryPermission>();
        String[] permsArray = perms.split(ACL_INNER_SEP);
        for (String perm : permsArray) {
            if (LangUtils.hasValue(perm.trim())) {
                try {
                    AclEntryPermission aclPerm = AclEntryPermission.valueOf(perm);
                    permsSet.add(aclPerm);
                } catch (IllegalArgumentException e) {
                    log.warn("permission on ACL couldn't be mapped, skipping it; perm={}", perm, e);
                }
            } else {
                log.debug("found empty permission on ACL, skipping it; perm={}", perm);
            }
        }
        return permsSet;
    }

    /**
     * Parses each part the same way getPerms does, but against AclEntryFlag names such as
     * FILE_INHERIT.
     */
    private static Set<AclEntryFlag> getFlags(String flags) {
        Set<AclEntryFlag> flagsSet = new HashSet<AclEntryFlag>();
        String[] flagsArray = flags.split(ACL_INNER_SEP);
        for (String flag : flagsArray) {
            if (LangUtils.hasValue(flag.trim())) {
                try {
                    AclEntryFlag aclFlag = AclEntryFlag.valueOf(flag);
                    flagsSet.add(aclFlag);
                } catch (IllegalArgumentException e) {
                    log.warn("flag on ACL couldn't be mapped, skipping it; flag={}", flag, e);
                }
            } else {
                log.debug("found empty flag on ACL, skipping it; flag={}", flag);
            }
        }
        return flagsSet;
    }

    /**
     * Keeps the input order and leaves out null results; a wrong field count throws out of this
     * method, and no list is returned.
     */
    public static List<AclEntry> fromArray(String[] acls) {
        List<AclEntry> aclList = new ArrayList<AclEntry>();
        for (String acl : acls) {
            AclEntry entry = fromString(acl);
            if (entry != null) {
                aclList.add(entry);
            } else {
                log.debug("dropping acl, couldn't parse to object; acl={}", acl);
            }
        }
        return aclList;
    }

    /**
     * Writes the fields in the order fromString reads them. An empty flag set leaves that field
     * blank, as in "guest:READ_DATA::ALLOW", which parses back with no flags.
     */
    public static String fromAclEntry(AclEntry acl) {
        StringBuilder sb = new StringBuilder();
        sb.append(acl.principal().getName());
        sb.append(ACL_SEP);
        sb.append(getPermissionsFromSet(acl.permissions()));
        sb.append(ACL_SEP);
        sb.append(getFlagsFromSet(acl.flags()));
        sb.append(ACL_SEP);
        sb.append(acl.type().toString());

        return sb.toString();
    }

    /**
     * Index i of the result holds the text for acls.get(i).
     */
    public static String[] fromAclEntryList(List<AclEntry> acls) {
        String[] aclArray = new String[acls.size()];
        for (int i = 0; i < acls.size(); i++) {
            aclArray[i] = fromAclEntry(acls.get(i));
        }
        return aclArray;
    }

    /**
     * Sorts the names, so {WRITE_DATA, READ_DATA} gives "READ_DATA/WRITE_DATA".
     */
    @VisibleForTesting
    public static String getPermissionsFromSet(Set<AclEntryPermission> permissions) {
        List<String> sorted = new ArrayList<String>();
        for (AclEntryPermission perm : permissions) {
            sorted.add(perm.name());
        }
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String perm : sorted) {
            sb.append(perm).append(ACL_INNER_SEP);
        }
        // Removes the separator left after the last name; an empty set appends none and yields "".
        if (sb.toString().endsWith(ACL_INNER_SEP)) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Builds the same sorted, slash-joined form, so {INHERIT_ONLY, DIRECTORY_INHERIT} gives
     * "DIRECTORY_INHERIT/INHERIT_ONLY".
     */
    @VisibleForTesting
    public static String getFlagsFromSet(Set<AclEntryFlag> flags) {
        List<String> sorted = new ArrayList<String>();
        for (AclEntryFlag flag : flags) {
            sorted.add(flag.name());
        }
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String flag : sorted) {
            sb.append(flag).append(ACL_INNER_SEP);
        }
        if (sb.toString().endsWith(ACL_INNER_SEP)) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

}
