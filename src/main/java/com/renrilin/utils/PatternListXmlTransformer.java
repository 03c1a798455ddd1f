/*
 * Converts pattern lists to and from XML. Reading collects pattern elements under the patternList
 * child, compiles each regex, and for OsPatternList targets files it under the Os found on the
 * element or, when not strict, on an ancestor. ConfigProperties supplies the strict, publish mode
 * and publish Os settings. In publish mode, patterns for the publish Os join the shared list, and
 * the result is merged into the existing object unless the parent is locked. Writing puts shared
 * patterns directly under patternList and per-Os patterns under one group element per named Os.
 */
package com.renrilin.utils;

import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatternListXmlTransformer implements IXmlTransformerWithProperties {
    private static final Logger log = LoggerFactory.getLogger(PatternListXmlTransformer.class);

    public Object fromXml(Object object, Node parent) throws Exception {
        return fromXml(object, parent, null);
    }

    /**
     * object must be an IPatternList and parentNode an Element. Outside publish mode, or when the
     * element is locked, the freshly read list replaces object; otherwise it is merged into
     * object, which is returned.
     */
    public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception {
        boolean publishMode = isPublishMode(properties);
        IPatternList patternList = (IPatternList) object;
        IPatternList patternListNew = (IPatternList) getValue(parentNode, properties, object.getClass());
        boolean elementLocked = isLocked((Element) parentNode);
        if (publishMode && !elementLocked) {
            patternList.addPatterns(patternListNew);
            return patternList;
        }
        return patternListNew;
    }

    public Object getValue(Node parent, Class targetClass) throws Exception {
        return getValue(parent, null, targetClass);
    }

    /**
     * An OsPatternList target or a subclass gives an OsPatternList; any other class gives a plain
     * PatternList. With null properties the read is non-strict, not in publish mode, and the
     * publish Os is Os.Other.
     */
    public Object getValue(Node parent, IXmlProperties properties, Class targetClass) throws Exception {
        Element element = (Element) parent;
        boolean osList = OsPatternList.class.isAssignableFrom(targetClass);
        boolean strict = isStrict(properties);
        boolean publishMode = isPublishMode(properties);
        Os publishOs = getPublishOs(properties);
        IPatternList patternListNew = (osList) ? new OsPatternList() : new PatternList();

        Element e = XmlTool.getElement(element, Xml.PATTERN_LIST);
        // Without a patternList child the result is an empty list.
        if (e != null) {
            for (Element patternElem : findRegexPatternNodes(e, strict)) {
                PatternFromXml p = patternFromXml(patternElem, strict);
                if (p.regex != null) {
                    try {
                        // The Os is used only for Os lists; for a plain target, every regex goes
                        // into the shared patterns.
                        if (osList && p.os != null) {
                            // true only in publish mode and when LangUtils.equals reports the
                            // publish Os equal to the pattern's Os; such patterns join the shared
                            // list.
                            boolean publish = publishMode && LangUtils.equals(publishOs, p.os);
                            if (publish) {
                                patternListNew.addPattern(p.regex);
                            } else {
                                ((OsPatternList) patternListNew).addPattern(p.regex, p.os);
                            }
                        } else {
                            patternListNew.addPattern(p.regex);
                        }
                    } catch (Exception ex) {
                        log.warn("Exception adding pattern - regex=" + p.regex + ", " + ex, e);
                    }
                }
            }
        }

        return patternListNew;
    }

    private boolean isPublishMode(IXmlProperties p) {
        boolean publishMode =
            (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isPublishMode() : false;
        return publishMode;
    }

    private Os getPublishOs(IXmlProperties p) {
        return (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).getPublishOs() : Os.Other;
    }

    private boolean isStrict(IXmlProperties p) {
        return (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isStrict() : false;
    }

    /**
     * Reads the locked flag of the parent element through XmlTool.getBoolean.
     */
    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    /**
     * The Os comes from the pattern element itself. When not strict, ancestors are searched upward
     * until one yields an Os, stopping before the patternList element (its name is compared
     * case-insensitively). An element without a regex gets no Os lookup.
     */
    private PatternFromXml patternFromXml(Element patternElem, boolean strict) {
        PatternFromXml p = new PatternFromXml();
        p.regex = XmlTool.get(patternElem, Xml.REGEX);

        // if we have a regex, look for a matching OS.
        if (p.regex != null) {
            p.os = XmlTool.getOs(patternElem);

            // if strict parsing is disabled, check parent elements for OS, up to, but not including the <patternList>
            // element.
            Node node = patternElem.getParentNode();
            while (p.os == null && node != null && node instanceof Element
                && !node.getNodeName().equalsIgnoreCase(Xml.PATTERN_LIST) && !strict) {
                Element elem = (Element) node;
                p.os = XmlTool.getOs(elem);
                node = elem.getParentNode();
            }
        }
        return p;
    }

    /**
     * Strict mode takes only the elements named pattern that XmlTool.getElements returns.
     * Otherwise child elements of any name are walked in document order: one with a non-blank
     * regex is taken and not descended into, and any other is searched recursively.
     */
    private Iterable<Element> findRegexPatternNodes(Element parent, boolean strict) {
        if (strict) {
            XmlTool.ElementList elements = XmlTool.getElements(parent, Xml.PATTERN);
            return elements;
        }
        List<Element> rv = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                String regex = XmlTool.get(e, Xml.REGEX);
                if (LangUtils.hasValue(regex)) {
                    rv.add(e);
                } else {
                    Iterable<Element> children = findRegexPatternNodes(e, strict);
                    for (Element c : children) {
                        rv.add(c);
                    }
                }
            }
        }
        return rv;
    }

    public void toXml(Object object, Document doc, Node parent) throws Exception {
        toXml(object, doc, parent, null);
    }

    /**
     * properties is ignored. Shared patterns are written first, then the per-Os groups.
     */
    public void toXml(Object object, Document doc, Node parent,
        @SuppressWarnings("unused") IXmlProperties properties) throws Exception {
        IPatternList patternList = (IPatternList) object;

        Element e = XmlTool.add(doc, parent, Xml.PATTERN_LIST);
        for (String pattern : patternList.getPatternStrings()) {
            addPatternToXml(doc, e, pattern);
        }

        if (patternList instanceof OsPatternList) {
            Map<Os, Element> osGroupsMap = new HashMap<Os, Element>();
            // A group element is created for every Os whose XmlTool.getOsString is non-blank, even
            // when that Os has no patterns.
            for (Os os : Os.values()) {
                String osString = XmlTool.getOsString(os);
                if (LangUtils.hasValue(osString)) {
                    Element groupElement = XmlTool.add(doc, e, osString);
                    osGroupsMap.put(os, groupElement);
                }
            }

            OsPatternList ospl = (OsPatternList) patternList;
            // getOsPatternLists returns a copy of the map, so this loop iterates a snapshot of the
            // Os keys.
            Map<Os, PatternList> osPatternLists = ospl.getOsPatternLists();
            for (Os os : osPatternLists.keySet()) {
                Element osGroup = osGroupsMap.get(os);
                // Patterns of an Os without a group name are not written.
                if (osGroup != null) {
                    PatternList osPatternList = osPatternLists.get(os);
                    addPatternsToXml(doc, e, osGroup, osPatternList.getPatternStrings());
                }
            }
        }
    }

    private void addPatternsToXml(Document doc, Element parent, Element osGroup, List<String> patterns) {
        for (String pattern : patterns) {
            addPatternToXml(doc, osGroup, pattern);
        }
    }

    private void addPatternToXml(Document doc, Element parent, String pattern) {
        Element e = XmlTool.add(doc, parent, Xml.PATTERN);
        XmlTool.set(e, Xml.REGEX, pattern);
    }

    /**
     * regex stays null when the element has none; os stays null when no Os was found.
     */
    private static class PatternFromXml {
        String regex;
        Os os;
    }

    /**
     * Element and attribute names used for lookups and output; PATTERN_LIST also bounds the upward
     * Os search.
     */
    private static interface Xml {
        public static final String PATTERN_LIST = "patternList";
        public static final String PATTERN = "pattern";
        public static final String REGEX = "regex";
        public static final String LOCKED = "locked";
    }

}
