/*
 * Converts a java.util.Properties to and from a DOM subtree: a "properties" element holding
 * "property" children, each with a key and value handled through XmlTool. fromXml ignores objInst
 * and builds a new Properties each time, and getValue delegates to it.
 */
package com.renrilin.xml;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertiesXmlTransformer implements IXmlTransformer {

  private interface Xml {
    String PROPERTIES = "properties";
    String PROPERTY = "property";
    String KEY = "key";
    String VALUE = "value";
  }

  @Override
  public Object fromXml(Object objInst, Node node) throws Exception {
    // Get the root element for this properties object.
    Properties props = new Properties();
    // Casting requires node to be an Element; with no "properties" child an empty Properties is
    // returned.
    Element e = XmlTool.getElement((Element) node, Xml.PROPERTIES);
    if (e != null) {
      for (Element p : XmlTool.getElements(e, Xml.PROPERTY)) {
        String key = XmlTool.get(p, Xml.KEY);
        String value = XmlTool.get(p, Xml.VALUE);

        // If we got a key/value... add it.
        if ((key != null) && (value != null)) props.setProperty(key, value);
      }// end for all properties
    }// end if properties elem

    return props;
  }

  @Override
  public void toXml(Object obj, Document doc, Node node) throws Exception {
    Properties props = (Properties) obj;
    Element e = XmlTool.add(doc, node, Xml.PROPERTIES);
    for (Object name : props.keySet()) {
      // Any non-String key fails this cast.
      String key = (String) name;
      String value = props.getProperty(key);
      // getProperty returns null for non-String values, so those entries are skipped.
      if (value != null) {
        Element p = XmlTool.add(doc, e, Xml.PROPERTY);
        XmlTool.set(p, Xml.KEY, key);
        XmlTool.set(p, Xml.VALUE, value);
      }// end if
    }// end for all key
  }

  @Override
  public Object getValue(Node node, Class targetClass) throws Exception {
    // targetClass is not used; the result is always a Properties.
    return fromXml(null, node);
  }
}
