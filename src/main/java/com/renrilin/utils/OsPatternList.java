/*
 * Extends a pattern list with separate pattern lists keyed by Os: the inherited patterns apply on
 * every Os, while a per-Os list is consulted only when matching on the Os reported by
 * SystemProperties.getOs(). Adding, merging, delta building, checksum and size all combine the
 * per-Os lists with the inherited patterns. The public mutators and queries are synchronized on
 * the instance, and the private helpers rely on that lock being held. The list for the running Os
 * is cached on first lookup, and clear drops the cache.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.twmacinta.util.MD5;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OsPatternList extends PatternList {
    private static final long serialVersionUID = -8640131244309209917L;

    /**
     * Insertion-ordered map from Os to its own list. Entries are created lazily by addPattern,
     * addPatterns and merge. removePattern only empties a list and never drops its entry; only
     * clear removes entries.
     */
    private final Map<Os, PatternList> osPatternLists = new LinkedHashMap<Os, PatternList>();
    /**
     * The same object as the running Os entry in osPatternLists, so patterns added to that entry
     * later are seen here. It stays null until a lookup finds an entry, and clear resets it.
     */
    private PatternList myOsPatternList;

    public OsPatternList() {
        super();
    }

    public OsPatternList(String patternList) {
        super(patternList);
    }

    public OsPatternList(String patternList, String delimiter) {
        super(patternList, delimiter);
    }

    /**
     * Get all the Os pattern lists.
     * 
     * @return all the Os pattern lists
     */
    public synchronized Map<Os, PatternList> getOsPatternLists() {
        // Returns a shallow copy of the map: callers cannot change which Os entries exist, but the
        // PatternList values are the live objects.
        return new LinkedHashMap<Os, PatternList>(osPatternLists);
    }

    /**
     * Get the Os pattern list for the given Os.
     * 
     * @param os the Os for which to get the patterns.
     * @return the Os pattern list for the given Os.
     */
    private PatternList getOsPatternList(Os os) {
        return osPatternLists.get(os);
    }

    /**
     * Not synchronized itself; callers hold the lock. When the running Os has no list yet, an
     * empty list is returned without caching, so a list added later for that Os is found on the
     * next call.
     */
    private PatternList getMyOsPatternList() {
        if (myOsPatternList == null) {
            Os os = SystemProperties.getOs();
            PatternList list = getOsPatternList(os);
            myOsPatternList = list;
        }
        return (myOsPatternList != null) ? myOsPatternList : new PatternList();
    }

    /**
     * Add the patterns from the given pattern list to this pattern list.
     * 
     * @param another the pattern list to merge into this pattern list
     */
    @Override
    public synchronized void addPatterns(IPatternList another) {
        super.addPatterns(another);

        // A plain PatternList contributes only to the inherited patterns, through super. The
        // per-Os lists are merged only when the other list is also an OsPatternList.
        if (another instanceof OsPatternList) {
            OsPatternList anotherOsPatternList = (OsPatternList) another;

            Set<Os> otherKeys = anotherOsPatternList.osPatternLists.keySet();
            for (Os key : otherKeys) {
                PatternList osList = anotherOsPatternList.osPatternLists.get(key);
                PatternList myOslist = osPatternLists.get(key);
                // Missing lists are created, so every Os key of another ends up present here, even
                // when its list is empty.
                if (myOslist == null) {
                    myOslist = new PatternList();
                    osPatternLists.put(key, myOslist);
                }
                myOslist.addPatterns(osList);
            }
        }
    }

    /**
     * The regex goes only into the given Os list, not the inherited patterns. The list is created
     * and stored before compiling, so an invalid regex throws but leaves an empty list for that
     * Os.
     */
    public synchronized void addPattern(String regex, Os os) {
        PatternList list = getOsPatternList(os);
        if (list == null) {
            list = new PatternList();
            osPatternLists.put(os, list);
        }
        list.addPattern(regex);
    }

    public synchronized void clear() {
        super.clear();
        osPatternLists.clear();
        // Dropping the cache makes the next match look up the running Os again, instead of using a
        // list that is no longer in the map.
        myOsPatternList = null;
    }

    /**
     * Checks only the given Os list, never the inherited patterns. It returns false when that Os
     * has no list.
     */
    public synchronized boolean contains(String pattern, Os os) {
        PatternList list = getOsPatternList(os);
        if (list != null) {
            return list.contains(pattern);
        }
        return false;
    }

    /**
     * MD5 over the inherited checksum bytes, followed by each Os list's checksum in map insertion
     * order. An Os entry with an empty list still adds its bytes, and the same lists inserted in a
     * different Os order give a different checksum.
     */
    public synchronized MD5Value getChecksum() {
        MD5 md5 = new MD5();
        MD5Value thisChecksum = super.getChecksum();
        md5.update(thisChecksum.array());

        for (PatternList list : osPatternLists.values()) {
            MD5Value checksum = list.getChecksum();
            md5.update(checksum.array());
        }

        return new MD5Value(md5.getValue());
    }

    @Override
    public synchronized boolean match(String str) {
        // The inherited patterns are tried first; the running Os list is consulted only when none
        // of them matches.
        boolean match = super.match(str);
        if (!match) {
            match = getMyOsPatternList().match(str);
        }
        return match;
    }

    @Override
    public synchronized boolean match(File file) {
        boolean match = super.match(file);
        if (!match) {
            match = getMyOsPatternList().match(file);
        }
        return match;
    }

    /**
     * Removes only from the given Os list; the inherited patterns are untouched, and the emptied
     * list stays in the map.
     */
    public synchronized void removePattern(String regex, Os os) {
        PatternList list = getOsPatternList(os);
        if (list != null) {
            list.removePattern(regex);
        }
    }

    /**
     * Sums the inherited count and every Os list, so a regex held in both is counted twice: 2
     * inherited, 1 Windows and 1 Linux gives 4.
     */
    public synchronized int size() {
        int size = super.size();
        for (PatternList list : osPatternLists.values()) {
            size += list.size();
        }
        return size;
    }

    /**
     * The inherited delta is wrapped in an OsDeltaList. Per-Os deltas are added only when other is
     * an OsPatternList, and only for Windows, Macintosh, Linux and Solaris; other Os keys get no
     * delta.
     */
    public synchronized DeltaList<String> buildDeltaList(IPatternList other) {
        DeltaList<String> parent = super.buildDeltaList(other);
        OsDeltaList<String> osDL = new OsDeltaList<String>(parent);
        if (other instanceof OsPatternList) {
            OsPatternList otherOsPL = (OsPatternList) other;

            buildDeltaList(osDL, Os.Windows, otherOsPL);
            buildDeltaList(osDL, Os.Macintosh, otherOsPL);
            buildDeltaList(osDL, Os.Linux, otherOsPL);
            buildDeltaList(osDL, Os.Solaris, otherOsPL);
        }
        return osDL;
    }

    /**
     * A missing list on either side counts as empty. With own Windows {a,b} and other Windows
     * {b,c}, the delta has additions [a,b] and removals [c].
     */
    private void buildDeltaList(OsDeltaList<String> osDL, Os os, OsPatternList other) {
        PatternList myOsList = getOsPatternList(os);
        if (myOsList == null) {
            myOsList = new PatternList();
        }
        PatternList otherOsList = other.getOsPatternList(os);
        if (otherOsList == null) {
            otherOsList = new PatternList();
        }
        DeltaList<String> dl = myOsList.buildDeltaList(otherOsList);
        osDL.setDeltaList(os, dl);
    }

    /**
     * The inherited delta goes to super. For each per-Os delta, that Os list is created if missing
     * and then merged, which applies additions before removals.
     */
    public synchronized void merge(DeltaList<String> deltas) {
        super.merge(deltas);
        if (deltas instanceof OsDeltaList<?>) {
            @SuppressWarnings("unchecked")
            OsDeltaList<String> osDeltas = (OsDeltaList<String>) deltas;
            Map<Os, DeltaList<String>> osDeltaLists = osDeltas.getOsDeltaLists();
            for (Os os : osDeltaLists.keySet()) {
                DeltaList<String> osDL = osDeltaLists.get(os);
                PatternList list = osPatternLists.get(os);
                if (list == null) {
                    list = new PatternList();
                    osPatternLists.put(os, list);
                }
                list.merge(osDL);
            }
        }
    }

    /**
     * Only the per-Os lists are intersected; inherited patterns of either input are not carried
     * into the result. An Os is kept only when both inputs have a list for it, and it gets only
     * regex strings present in both. A null input throws NullPointerException through
     * Preconditions.
     */
    public static OsPatternList intersect(OsPatternList list1, OsPatternList list2) {

        Preconditions.checkNotNull(list1, "Cannot perform intersection with null list");
        Preconditions.checkNotNull(list2, "Cannot perform intersection with null list");

        OsPatternList intersection = new OsPatternList();

        Set<Os> list1OsSet = Sets.newHashSet(list1.osPatternLists.keySet());
        Set<Os> list2OsSet = Sets.newHashSet(list2.osPatternLists.keySet());
        Set<Os> osIntersection = Sets.intersection(list1OsSet, list2OsSet);

        for (Os os : osIntersection) {
            Set<String> intersectingPatterns =
                    getIntersectingPatterns(list1.osPatternLists.get(os), list2.osPatternLists.get(os));
            for (String regex : intersectingPatterns) {
                intersection.addPattern(regex, os);
            }
        }
        return intersection;
    }

    private static Set<String> getIntersectingPatterns(PatternList list1, PatternList list2) {
        Set<String> list1Regexes = Sets.newHashSet(list1.getPatternStrings());
        Set<String> list2Regexes = Sets.newHashSet(list2.getPatternStrings());
        // Compares the source strings exactly, so equivalent regexes written differently do not
        // intersect.
        return Sets.intersection(list1Regexes, list2Regexes);
    }

    @Override
    public String toString() {
        return super.toString() + "; " + osPatternLists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // super.hashCode() calls getChecksum(), which dispatches to this class's override, so the
        // base value already reflects the per-Os lists.
        int result = super.hashCode();
        result = prime * result + ((osPatternLists == null) ? 0 : osPatternLists.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals compares checksums, and the overridden getChecksum covers the per-Os lists.
        // After that, the class must match exactly, and the maps are compared entry by entry.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OsPatternList other = (OsPatternList) obj;
        if (osPatternLists == null) {
            if (other.osPatternLists != null) {
                return false;
            }
        } else if (!osPatternLists.equals(other.osPatternLists)) {
            return false;
        }
        return true;
    }
}
