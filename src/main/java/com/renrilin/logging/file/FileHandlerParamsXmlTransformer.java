/*
 * Converts file handler parameters to and from a fileHandler XML element under a given parent
 * node. toXml writes one such element with pattern, limit, count, append and level values. fromXml
 * delegates to getValue, which reads that element back into a new FileHandlerParams.
 */
package com.renrilin.logging.file;

import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.apache.logging.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileHandlerParamsXmlTransformer implements IXmlTransformer {

    /**
     * Element and attribute names shared by writing and reading, so both directions use the same
     * keys.
     */
    private interface Xml {

        String FILE_HANDLER = "fileHandler";
        String PATTERN = "pattern";
        String LIMIT = "limit";
        String COUNT = "count";
        String APPEND = "append";
        String LEVEL = "level";
    }

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        // The target argument is ignored; a fresh params object is always built.
        return getValue(parent, null);
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        FileHandlerParams params = (FileHandlerParams) source;
        Element e = XmlTool.add(doc, parent, Xml.FILE_HANDLER);
        XmlTool.set(e, Xml.PATTERN, params.getPattern());
        XmlTool.setInt(e, Xml.LIMIT, params.getLimit());
        XmlTool.setInt(e, Xml.COUNT, params.getCount());
        XmlTool.setBoolean(e, Xml.APPEND, params.isAppend());
        // Requires a non-null level, since toString is called on it.
        XmlTool.set(e, Xml.LEVEL, params.getLevel().toString());
    }

    @Override
    public Object getValue(Node parent, Class targetClass) throws Exception {
        FileHandlerParams params = new FileHandlerParams();

        Element e = XmlTool.getElement((Element) parent, Xml.FILE_HANDLER);
        // With no fileHandler element, the params keep their constructor defaults.
        if (e != null) {
            params.setPattern(XmlTool.get(e, Xml.PATTERN));
            params.setLimit(XmlTool.getInt(e, Xml.LIMIT));
            params.setCount(XmlTool.getInt(e, Xml.COUNT));
            params.setAppend(XmlTool.getBoolean(e, Xml.APPEND));
            String levelValue = XmlTool.get(e, Xml.LEVEL);
            // A missing or empty level keeps the default instead of reaching Level.toLevel, which
            // maps unknown text to DEBUG.
            if (LangUtils.hasValue(levelValue)) {
                params.setLevel(Level.toLevel(levelValue));
            }
        }
        return params;
    }

}
