/*
 * Converts a PathSet to and from a "paths" XML element whose "path" children each hold an include
 * or exclude path plus optional flags. Reading runs getValue, then findPathsElement and
 * findPathNodes, then pathFromXml for each entry, and always builds a fresh PathSet. fromXml then
 * returns that set, or merges its paths into the existing object when the properties are
 * ConfigProperties in publish mode and the parent element is not locked. Writing runs toXml and
 * then pathToXml, emitting the Os, the cleared flag and one element per path. Strictness and
 * publish mode come only from ConfigProperties; any other properties, or null, mean non-strict and
 * non-publish.
 */
package com.renrilin.io.path;

import com.renrilin.config.ConfigProperties;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathSetXmlTransformer implements IXmlTransformerWithProperties
{
    // // fromXml /////////////////////
    @Override
    public Object fromXml(Object object, Node parent) throws Exception
    {
        // With null properties the call is non-strict and non-publish, so the freshly parsed set
        // is returned instead of being merged.
        return fromXml(object, parent, null);
    }

    @Override
    public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception
    {
        Element parent = (Element) parentNode;
        PathSet pathSet = (PathSet) object;
        // The new set is parsed before the merge decision, so it is built even when only its paths
        // are kept.
        PathSet pathSetNew = (PathSet) getValue(parentNode, properties, object.getClass());

        boolean elementLocked = isLocked(parent);
        boolean publishMode = isPublishMode(properties);
        // For example, in publish mode with no "locked" attribute, the existing paths stay and the
        // parsed ones are added to them; when the element is locked or publish mode is off, the
        // parsed set replaces the existing one.
        if (publishMode && !elementLocked)
        {
            pathSet.addPaths(pathSetNew.getAllPaths());
            return pathSet;
        }

        return pathSetNew;
    }

    // // getValue /////////////////////
    @Override
    public Object getValue(Node parent, Class targetClass) throws Exception
    {
        return getValue(parent, null, targetClass);
    }

    @Override
    public Object getValue(Node parent, IXmlProperties properties, Class targetClass) throws Exception
    {
        Element parentElement = (Element) parent;
        // Strict mode accepts only elements literally named "paths" and "path", while non-strict
        // mode also finds them by position and by their attributes.
        boolean strict = isStrict(properties);

        PathSet pathSetNew = new PathSet();

        Element pathsElem = findPathsElement(parentElement, strict);
        // When no paths element is found, an empty PathSet is returned.
        if (pathsElem != null)
        {
            String osString = XmlTool.get(pathsElem, Xml.OS);
            if (LangUtils.hasValue(osString))
            {
                try
                {
                    // valueOf needs the exact constant name, so any other text throws and leaves
                    // the set's Os unchanged.
                    Os os = Os.valueOf(osString);
                    pathSetNew.setOs(os);
                }
                catch (Exception e)
                {
                    // An unknown Os value is logged and otherwise ignored
                    log.warn("Invalid PathSet Os value - " + "osString=" + osString + ", " + e);
                }
            }

            if (XmlTool.getBoolean(pathsElem, Xml.CLEARED))
            {
                pathSetNew.setCleared(true);
            }

            // The Os is read before this loop because pathFromXml uses it when it resolves
            // relative include paths.
            for (Element pathElem : findPathNodes(pathsElem, strict))
            {
                Path path = pathFromXml(pathElem, pathSetNew.getOs());
                if (path != null)
                {
                    pathSetNew.addPath(path);
                }
            }
        }

        return pathSetNew;
    }

    /**
     * Prefers a child named "paths"; in non-strict mode it falls back to the first child element
     * of any name, so in <x><foo/></x> the foo element is used. It returns null when neither is
     * found.
     */
    private Element findPathsElement(Element parent, boolean strict)
    {
        Element paths = XmlTool.getElement(parent, Xml.PATHS);
        if (paths != null)
        {
            return paths;
        }
        if (!strict)
        {
            NodeList nl = parent.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /**
     * Strict mode returns only the direct "path" children. Non-strict mode walks child elements
     * depth-first: an element with a non-empty include or exclude value counts as a path whatever
     * its name, and any other element is searched recursively. For example, <paths><g><p
     * include="/a"/></g></paths> yields p, and document order is kept.
     */
    private Iterable<Element> findPathNodes(Element parent, boolean strict)
    {
        if (strict)
        {
            return XmlTool.getElements(parent, Xml.PATH);
        }

        List<Element> rv = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element) n;
                String include = XmlTool.get(e, Xml.PATH_INCLUDE);
                String exclude = XmlTool.get(e, Xml.PATH_EXCLUDE);

                if (LangUtils.hasValue(include) || LangUtils.hasValue(exclude))
                {
                    rv.add(e);
                }
                else
                {
                    Iterable<Element> children = findPathNodes(e, strict);
                    for (Element c : children)
                    {
                        rv.add(c);
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Reads the flag on the parent element passed to fromXml, not on the paths element.
     */
    private boolean isLocked(Element e)
    {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    private boolean isPublishMode(IXmlProperties p)
    {
        // Any properties that are not ConfigProperties, including null, count as not publishing.
        boolean publishMode = (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isPublishMode() : false;
        return publishMode;
    }

    private boolean isStrict(IXmlProperties p)
    {
        boolean strict = (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isStrict() : false;
        return strict;
    }

    @Override
    public void toXml(Object object, Document doc, Node parent) throws Exception
    {
        toXml(object, doc, parent, null);
    }

    @Override
    public void toXml(Object object, Document doc, Node parent, IXmlProperties properties) throws Exception
    {
        PathSet pathSet = (PathSet) object;
        // A paths element is added even when the set has no paths.
        Element pathsElem = XmlTool.add(doc, parent, Xml.PATHS);

        Os os = pathSet.getOs();
        XmlTool.set(pathsElem, Xml.OS, os.toString());

        // Cleared is written only when true, because a missing value reads back as false.
        if (pathSet.isCleared())
        {
            XmlTool.setBoolean(pathsElem, Xml.CLEARED, true);
        }

        for (Path path : pathSet.getAllPaths())
        {
            pathToXml(doc, pathsElem, path);
        }
    }

    // // Path helpers /////////////////////

    private Path pathFromXml(Element pathElem, Os os)
    {
        // An include value takes precedence, so an exclude on the same element is ignored. Include
        // paths are watched by default, and any type other than "w" turns watching off. When
        // neither value is present a warning is logged and null is returned.
        Path path = null;

        // Get the display path string
        String include = XmlTool.get(pathElem, Xml.PATH_INCLUDE);
        if (include != null)
        {
            include = include.trim();

            String type = XmlTool.get(pathElem, Xml.PATH_TYPE);
            boolean watch = false;
            // For example, no type or type="w" gives a watched path, while type="x" gives an
            // unwatched one.
            if (type == null || Xml.PATH_TYPE_WATCH.equals(type))
            {
                watch = true;
            }

            // See if it needs to be converted to a full path
            if (XmlTool.getBoolean(pathElem, Xml.RELATIVE))
            {
                // A relative include is resolved against the process working directory, and it is
                // a directory if the filesystem says so when it is loaded.
                File file = new File(include).getAbsoluteFile();
                include = Path.getComparePath(FileUtility.getSafePath(file, os), file.isDirectory());
            }
            // The directory flag comes from a trailing slash, so "/data/" is a directory and
            // "/data" is a file.
            path = new Path(include, include.endsWith("/"));
            path.setWatch(watch);
        }
        else
        {
            String exclude = XmlTool.get(pathElem, Xml.PATH_EXCLUDE);
            if (exclude != null)
            {
                exclude = exclude.trim();
                path = new Path(exclude, exclude.endsWith("/"));
                // Exclude entries are unselected and never watched.
                path.setSelected(false).setWatch(false);
            }
            else
            {
                log.warn("fromXml: 'path' element w/o valid include or exclude value - " + "path=" + pathElem);
            }
        }

        if (path != null)
        {
            boolean undetermined = XmlTool.getBoolean(pathElem, Xml.PATH_UNDETERMINED);
            if (undetermined)
            {
                path.setUndetermined(true);
            }
        }

        return path;
    }

    private void pathToXml(Document doc, Element parent, Path path)
    {
        Element e = XmlTool.add(doc, parent, Xml.PATH);
        // Selected paths are written as include and unselected ones as exclude, matching how
        // pathFromXml sets the selected flag.
        XmlTool.set(e, (path.isSelected() ? Xml.PATH_INCLUDE : Xml.PATH_EXCLUDE), path.getComparePath());
        if (path.isUndetermined())
        {
            XmlTool.setBoolean(e, Xml.PATH_UNDETERMINED, true);
        }
        // The type is written only for selected, unwatched paths, because the reader treats a
        // missing type as watched and always reads exclude entries as unwatched.
        if (!path.isWatch() && path.isSelected())
        {
            XmlTool.set(e, Xml.PATH_TYPE, path.getType());
        }
    }

    // // private helper classes /////////////////////

    private static final Logger log = LoggerFactory.getLogger(PathSetXmlTransformer.class);

    /**
     * These names form the stored format, so renaming any of them stops existing documents from
     * reading back.
     */
    private interface Xml
    {
        String PATHS = "paths";

        String OS = "os";
        String CLEARED = "cleared";

        String PATH = "path";
        String PATH_INCLUDE = "include";
        String PATH_EXCLUDE = "exclude";
        String PATH_UNDETERMINED = "und";
        String PATH_TYPE = "type";
        String PATH_TYPE_WATCH = "w";

        String RELATIVE = "relative";
        String LOCKED = "locked";
    }

}
