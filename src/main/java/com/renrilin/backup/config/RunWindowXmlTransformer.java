/*
 * Converts a RunWindow to and from XML. toXml adds a runWindow element with the always flag, both
 * times of day and a weekday string. getValue reads these back into a new RunWindow; fromXml
 * ignores its target and delegates to it. Reading takes the first child element when no runWindow
 * element exists, and keeps a default RunWindow when there is no child element at all.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;
import com.google.common.annotations.VisibleForTesting;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RunWindowXmlTransformer implements IXmlTransformer {

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        // The target is not filled in; a new RunWindow is returned.
        return getValue(parent, null);
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        RunWindow rw = (RunWindow) source;
        Element e = XmlTool.add(doc, parent, Xml.RUN_WINDOW);
        XmlTool.setBoolean(e, Xml.ALWAYS, rw.isAlwaysRun());
        XmlTool.set(e, Xml.START_TOD, rw.getStartTimeOfDay());
        XmlTool.set(e, Xml.END_TOD, rw.getEndTimeOfDay());
        EnumSet<Weekday> days = rw.getDays();
        // The set is written as one string via Weekday.toWeekString, which getValue decodes with
        // fromWeekString.
        String week = Weekday.toWeekString(days);
        XmlTool.set(e, Xml.DAYS, week);
    }

    /**
     * Returns the named element if present, else the first element child, else null; text and
     * comment nodes are skipped.
     */
    private Element findRunWindowElement(Element parent) {
        Element runWindow = XmlTool.getElement(parent, Xml.RUN_WINDOW);
        if (runWindow != null) {
            return runWindow;
        }
        // no runWindow element; fall back to the first child element
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getValue(Node parent, Class targetClass) throws Exception {
        RunWindow rw = new RunWindow();
        // The cast requires parent to be an Element; any other Node type throws
        // ClassCastException.
        Element e = findRunWindowElement((Element) parent);
        if (e != null) {
            rw.setAlwaysRun(XmlTool.getBoolean(e, Xml.ALWAYS));
            rw.setStartTimeOfDay(XmlTool.get(e, Xml.START_TOD));
            rw.setEndTimeOfDay(XmlTool.get(e, Xml.END_TOD));
            String week = XmlTool.get(e, Xml.DAYS);
            EnumSet<Weekday> days;
            // Without a usable days value, the window covers Weekday.ALL rather than no days.
            if (LangUtils.hasValue(week)) {
                days = Weekday.fromWeekString(week);
            } else {
                days = Weekday.ALL;
            }
            rw.setDays(days);
        }

        return rw;
    }

    @VisibleForTesting
    static interface Xml {
        String RUN_WINDOW = "runWindow";
        String ALWAYS = "always";
        String START_TOD = "startTimeOfDay";
        String END_TOD = "endTimeOfDay";
        String DAYS = "days";
    }
}
