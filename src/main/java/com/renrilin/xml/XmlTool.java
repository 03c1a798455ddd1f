package com.renrilin.xml;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: values are kept in attributes, children are looked up among direct child elements
 * only, and fields annotated with XmlTransformer are converted by that transformer.
 */
public class XmlTool {

    private static final Logger log = LoggerFactory.getLogger(XmlTool.class);

    private static final String NIL = "nil";
    private static final String OS = "os";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static boolean internalFactory = false;

    /**
     * Use the JDK's own DocumentBuilderFactory instead of one found on the classpath.
     */
    public static void useInternalDocumentBuilderFactory() {
        internalFactory = true;
    }

    private static DocumentBuilderFactory getFactory() {
        return internalFactory ? DocumentBuilderFactory.newDefaultInstance() : DocumentBuilderFactory.newInstance();
    }

    public static void log() {
        log.info("XML DocumentBuilderFactory={}, TransformerFactory={}", getFactory().getClass().getName(),
                TransformerFactory.newInstance().getClass().getName());
    }

    public static Object fromXml(InputStream in, Object target, IXmlTransformer transformer) throws Exception {
        Document doc = getFactory().newDocumentBuilder().parse(in);
        return transformer.fromXml(target, doc);
    }

    public static void toXml(OutputStream out, Object source, IXmlTransformer transformer, boolean format)
            throws Exception {
        Document doc = getFactory().newDocumentBuilder().newDocument();
        transformer.toXml(source, doc, doc);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (format) {
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    public static Element create(Document doc, String name) {
        return doc.createElement(name);
    }

    public static void append(Node parent, Node child) {
        parent.appendChild(child);
    }

    public static Element add(Document doc, Node parent, String name) {
        Element e = create(doc, name);
        append(parent, e);
        return e;
    }

    /**
     * The first direct child element with the given name, or null.
     */
    public static Element getElement(Element parent, String name) {
        for (Element e : new ElementList(parent.getChildNodes())) {
            if (e.getNodeName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * All elements below the parent with the given name, at any depth, in document order; never
     * null.
     */
    public static ElementList getElements(Element parent, String name) {
        return new ElementList(parent.getElementsByTagName(name));
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public static String get(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * A null value leaves the attribute out.
     */
    public static void set(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    public static boolean getBoolean(Element e, String name) {
        return Boolean.parseBoolean(get(e, name));
    }

    public static void setBoolean(Element e, String name, boolean value) {
        set(e, name, Boolean.toString(value));
    }

    public static Integer getIntOptional(Element e, String name) {
        String value = get(e, name);
        return value != null && value.trim().length() > 0 ? Integer.valueOf(value.trim()) : null;
    }

    /**
     * A missing attribute reads as 0.
     */
    public static int getInt(Element e, String name) {
        Integer value = getIntOptional(e, name);
        return value != null ? value : 0;
    }

    public static void setInt(Element e, String name, int value) {
        set(e, name, Integer.toString(value));
    }

    public static Long getLongOptional(Element e, String name) {
        String value = get(e, name);
        return value != null && value.trim().length() > 0 ? Long.valueOf(value.trim()) : null;
    }

    /**
     * A missing attribute reads as 0.
     */
    public static long getLong(Element e, String name) {
        Long value = getLongOptional(e, name);
        return value != null ? value : 0L;
    }

    public static void setLong(Element e, String name, long value) {
        set(e, name, Long.toString(value));
    }

    public static void setDate(Element e, String name, Date date) {
        set(e, name, toDateXml(date));
    }

    public static String toDateXml(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static Date fromDateXml(String text) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
    }

    /**
     * Marks the element as holding a null value.
     */
    public static void setNull(Element e) {
        setBoolean(e, NIL, true);
    }

    public static boolean isNull(Element e) {
        return getBoolean(e, NIL);
    }

    /**
     * The element name that groups values for the given Os, or null for an Os without one.
     */
    public static String getOsString(Os os) {
        if (os == Os.Windows || os == Os.Macintosh || os == Os.Linux || os == Os.Solaris) {
            return os.name().toLowerCase();
        }
        return null;
    }

    /**
     * The Os named by the element's os attribute, else by the name of the element or of its parent
     * (the group elements that getOsString names); null if none names one.
     */
    public static Os getOs(Element e) {
        String attribute = get(e, OS);
        Node parent = e.getParentNode();
        for (Os os : Os.values()) {
            String osString = getOsString(os);
            if (osString != null && (osString.equalsIgnoreCase(attribute) || osString.equals(e.getNodeName())
                    || (parent != null && osString.equals(parent.getNodeName())))) {
                return os;
            }
        }
        return null;
    }

    public static boolean hasCustomTransformer(Field field) {
        return field.isAnnotationPresent(XmlTransformer.class);
    }

    private static IXmlTransformer getTransformer(Field field) throws Exception {
        return field.getAnnotation(XmlTransformer.class).value().getDeclaredConstructor().newInstance();
    }

    /**
     * Writes the value into the field's element through the field's transformer.
     */
    public static void transformFieldToXml(Document doc, Field field, Element e, Object value,
            IXmlProperties properties) throws Exception {
        IXmlTransformer transformer = getTransformer(field);
        if (transformer instanceof IXmlTransformerWithProperties) {
            ((IXmlTransformerWithProperties) transformer).toXml(value, doc, e, properties);
        } else {
            transformer.toXml(value, doc, e);
        }
    }

    /**
     * Applies the field's element to the current value through the field's transformer and
     * returns the result.
     */
    public static Object transformFieldFromXml(Field field, Element e, Object value, IXmlProperties properties)
            throws Exception {
        IXmlTransformer transformer = getTransformer(field);
        if (transformer instanceof IXmlTransformerWithProperties) {
            return ((IXmlTransformerWithProperties) transformer).fromXml(value, e, properties);
        }
        return transformer.fromXml(value, e);
    }

    /**
     * Reads a new value from the field's element through the field's transformer.
     */
    public static Object getFieldValueFromXml(Field field, Element e, IXmlProperties properties) throws Exception {
        IXmlTransformer transformer = getTransformer(field);
        Class<?> valueClass = getValueClass(field);
        if (transformer instanceof IXmlTransformerWithProperties) {
            return ((IXmlTransformerWithProperties) transformer).getValue(e, properties, valueClass);
        }
        return transformer.getValue(e, valueClass);
    }

    /**
     * The class of the value a field holds: the first type argument found on the field or on the
     * field type's superclasses, else the field type itself.
     */
    private static Class<?> getValueClass(Field field) {
        Type type = field.getGenericType();
        Class<?> cl = field.getType();
        while (type != null) {
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
                if (argument instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) argument).getRawType();
                }
            }
            if (cl == null) {
                break;
            }
            type = cl.getGenericSuperclass();
            cl = cl.getSuperclass();
        }
        return field.getType();
    }

    /**
     * The element nodes of a node list.
     */
    public static class ElementList extends ArrayList<Element> {

        private static final long serialVersionUID = 3213906347342744531L;

        public ElementList() {
        }

        public ElementList(NodeList nodes) {
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    add((Element) nodes.item(i));
                }
            }
        }
    }
}
