/*
 * Converts config objects to and from an XML DOM by reflecting over the public fields of config
 * components. Writing starts from a root element that holds the id, version and modification time,
 * then recurses: each item field becomes an element with text or a nil marker, each nested
 * component becomes a child element, and each map becomes a collection element with one child per
 * entry. Reading walks the same fields and applies each element only where the publish-mode,
 * locking, defaults and client-only flags from ConfigProperties allow it. Maps are merged by entry
 * id, which can add, update or remove entries.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ConfigXmlTransformer implements IXmlTransformer
{
    private static final Logger log = LoggerFactory.getLogger(ConfigXmlTransformer.class);

    /**
     * Supplies every behaviour flag read here (publish mode, publishDefaults, enforceLocked,
     * applyingDefaults, clientOnly, preservePublish, strict, systemProperties,
     * overwriteDirtyFields) and is also passed to custom field transformers.
     */
    private final ConfigProperties configProperties;

    public ConfigXmlTransformer(ConfigProperties configProperties)
    {
        this.configProperties = configProperties;
    }

    /**
     * Expects target to be an AConfig and parent to be a Document, otherwise the casts throw
     * ClassCastException. It returns the same target object after filling it in place.
     */
    public Object fromXml(Object target, Node parent) throws Exception
    {
        AConfig config = (AConfig) target;
        Document doc = (Document) parent;
        Element top = doc.getDocumentElement();

        // Attributes
        long version = XmlTool.getLong(top, Xml.VERSION);
        // A zero version only produces a warning and is still stored on the config below. In the
        // dev environment the warning carries a new exception, so the log shows a stack trace of
        // the caller.
        if (version == 0)
        {
            String errorMessage = "Unable to determine version when deserializing config.";
            if( SystemProperties.isDevEnv() ){
                log.warn(errorMessage, new Exception("Invalid config version 0"));
            }else{
                log.warn(errorMessage);
            }
        }

        // At the outermost level, need to set some config attributes with the info from the xml
        config.setVersion(version);

        // The top-level walk starts with forcePublish false, so an item counts as published only
        // through its own publish attribute or through the publishDefaults rule.
        fromXml(config, top, false);
        return target;
    }

    /**
     * The parent argument is not used: the config root element is always appended directly to doc.
     * An object that is not an AConfig gets a bare root with no id, version or modified attribute,
     * but it must still be an IConfigComponent for the cast at the end.
     */
    public void toXml(Object object, Document doc, Node parent) throws Exception
    {
        Element top = XmlTool.add(doc, doc, Xml.CONFIG);
        if (object instanceof AConfig)
        {
            AConfig config = (AConfig) object;
            // Attributes
            long version = config.getVersion();
            if (version == 0)
            {
                String errorMessage = "Unable to determine version when serializing config.";
                if( SystemProperties.isDevEnv() ){
                    log.warn(errorMessage, new Exception("Invalid config version 0"));
                }else{
                    log.warn(errorMessage);
                }
            }
            // At the outermost level, need to output some config attributes
            XmlTool.set(top, Xml.ID, config.getConfigId());
            XmlTool.setLong(top, Xml.VERSION, version);

            // Always update modification timestamp
            XmlTool.setDate(top, Xml.MODIFIED, new Date());
        }
        // Fields are written only after the root attributes, so they nest under the config
        // element.
        toXml((IConfigComponent) object, doc, top);
    }

    /**
     * Always throws, because a config can only be rebuilt into a concrete target through fromXml.
     */
    public Object getValue(Node parent, Class targetClass)
    {
        throw new UnsupportedOperationException("This transformer cannot return values for ambiguous types");
    }

    /**
     * getFields returns public fields only, including inherited ones. Deprecated fields and
     * dev-only fields outside the dev environment are skipped. The ConfigItem test comes first, so
     * a type that is both an item and a component is written as an item. Fields of any other type
     * are never written.
     */
    private void toXml(IConfigComponent comp, Document doc, Element parent) throws Exception
    {
        Field [] fields = comp.getClass().getFields();
        for (Field field : fields)
        {
            Deprecated deprecated = field.getAnnotation(Deprecated.class);
            // Deprecated is checked only when writing; the reading walk has no such check, so a
            // deprecated field is still filled from existing XML.
            if (isValid(field) && deprecated==null)
            {
                Class cl = field.getType();
                if (ConfigItem.class.isAssignableFrom(cl))
                {
                    toXmlConfigItem(comp, field, doc, parent);
                }
                else if (IConfigComponent.class.isAssignableFrom(cl))
                {
                    toXmlConfigComponent(comp, field, doc, parent);
                }
                else if (ConfigMap.class.isAssignableFrom(cl))
                {
                    toXmlConfigMap(comp, field, doc, parent);
                }
            }
        }
    }

    /**
     * The child element is named by the field's ConfigId value and filled recursively before it is
     * appended to parent. Without a ConfigId the field is logged and written nowhere. The field
     * value must be non-null, because the recursive call reads its class.
     */
    private void toXmlConfigComponent(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception
    {
        IConfigComponent childComp = (IConfigComponent) field.get(comp);
        String id = getConfigId(field);
        if (id != null)
        {
            Element e = XmlTool.create(doc, id);
            toXml(childComp, doc, e);
            XmlTool.append(parent, e);
        }
        else
        {
            log.warn(msg("toXml: ConfigId MISSING for component!", comp, field));
        }
    }

    /**
     * A map without ConfigCollectionId is skipped with no log entry. Otherwise it becomes an
     * element named by annotation.id(), holding one childId-named element per entry. Each entry
     * element carries the entry's attributes plus the entry's own fields, written recursively.
     */
    @SuppressWarnings("unchecked")
    private void toXmlConfigMap(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception
    {
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null)
            return;
        String id = annotation.id();
        Element e = XmlTool.create(doc, id);
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap) field.get(comp);
        toXmlAConfigItemAttributes(map, e);
        // The cleared attribute is written only when the map reports being cleared; the reading
        // side only ever sets cleared, never resets it.
        if (map.isCleared())
        {
            setCleared(e, true);
        }
        List<AConfigMapComponent<Object>> copy = map.values();
        for (AConfigMapComponent<Object> childComp : copy)
        {
            // Every entry element uses the same tag; entries are told apart only by their id
            // attribute.
            String childId = annotation.childId();
            Element child = XmlTool.create(doc, childId);
            toXmlAConfigMapComponentAttributes(childComp, child);
            toXml(childComp, doc, child);
            XmlTool.append(e, child);
        }
        XmlTool.append(parent, e);
    }

    /**
     * Item values take one of three forms. A custom field transformer handles them if one exists;
     * otherwise a Date is written with toDateXml, so the Date branch of getTypedValue can parse it
     * back; anything else is written as toString text. A null value is written as a nil marker
     * instead of text.
     */
    @SuppressWarnings("unchecked")
    private void toXmlConfigItem(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception
    {
        String id = getConfigId(field);
        if (id != null)
        {
            Element e = XmlTool.create(doc, id);
            ConfigItem configItem = (ConfigItem) field.get(comp);
            toXmlAConfigItemAttributes(configItem, e);
            Object value = configItem.getValue();
            if (value != null)
            {
                if (XmlTool.hasCustomTransformer(field))
                {
                    XmlTool.transformFieldToXml(doc, field, e, value, this.configProperties);
                }
                else
                {
                    String text = value.toString();
                    if (value instanceof Date)
                    {
                        text = XmlTool.toDateXml((Date) value);
                    }
                    e.setTextContent(text);
                }
                // The JVM system property is mirrored only for non-null values; a null value
                // leaves any earlier property in place.
                setSystemProperty(field, value);
            }
            else
            {
                XmlTool.setNull(e);
            }
            XmlTool.append(parent, e);
        }
        else
        {
            log.warn(msg("toXml: ConfigId MISSING for config item!", comp, field));
        }
    }

    /**
     * Locked and publish attributes are written only when true, so a false state is stored by
     * omitting the attribute. When the call is made, the value passed is always true.
     */
    private void toXmlAConfigItemAttributes(AConfigItem configItem, Element e)
    {
        if (configItem.isLocked())
        {
            setLocked(e, configItem.isLocked());
        }
        if (configItem.isPublish())
        {
            setPublish(e, configItem.isPublish());
        }
    }

    /**
     * The entry id is written via toString, and fromXmlConfigMap parses it back with the map's key
     * type. For example, an Integer key 42 is written as "42" and read back through new
     * Integer("42"). The locked, publish and removed flags are written only when set.
     */
    private void toXmlAConfigMapComponentAttributes(AConfigMapComponent<?> mapEntry, Element e)
    {
        XmlTool.set(e, Xml.ID, mapEntry.getId().toString());
        if (mapEntry.isLocked())
        {
            setLocked(e, true);
        }
        if (mapEntry.isPublish())
        {
            setPublish(e, true);
        }
        if (mapEntry.isRemoved())
        {
            setRemoved(e, true);
        }
    }

    /**
     * AConfigItem covers both ConfigItem and ConfigMap fields, since maps are passed where an
     * AConfigItem is expected. Both go through fromXmlAConfigItem. forcePublish is handed down
     * unchanged into nested components, so a published map entry marks all of its nested items as
     * published.
     */
    private void fromXml(IConfigComponent comp, Element parent, boolean forcePublish) throws Exception
    {
        Field [] fields = comp.getClass().getFields();
        for (Field field : fields)
        {
            if( isValid(field) )
            {
                Class cl = field.getType();
                if (AConfigItem.class.isAssignableFrom(cl))
                {
                    fromXmlAConfigItem(comp, field, parent, forcePublish);
                }
                else if (IConfigComponent.class.isAssignableFrom(cl))
                {
                    fromXmlConfigComponent(comp, field, parent, forcePublish);
                }
            }
        }
    }

    /**
     * Applies the xml element to a config item, adjusting its locked state independently of its value.
     */
    @SuppressWarnings("unchecked")
    private void fromXmlAConfigItem(IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception
    {

        // Don't retrieve value if element isn't available
        Element ciElement = getElement(comp, field, parent);

        // Element Not Found!
        if (ciElement == null)
        {
            // When the element is missing, the local value, locked state and publish state are all
            // left untouched.
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: Element not found.", comp, field));
            }
            return;
        }

        // Keep track of the original locked and the element's locked and published states
        AConfigItem configItem = (AConfigItem) field.get(comp);
        // The local locked state is captured before any change, so the finally block can restore
        // it when the element may not change locking.
        boolean originalLocked = configItem.isLocked();

        // This flag separates plain items from maps. The two are treated differently in publish
        // mode and take different branches when the value is applied.
        boolean isConfigItem = ConfigItem.class.isAssignableFrom(field.getType());
        boolean elementLocked = isLocked(ciElement);
        // An element counts as published for any of three reasons: an ancestor forced it, it has
        // its own publish attribute, or publishDefaults is on and the element is locked. For
        // example, with publishDefaults on, the element locked="true" with no publish attribute
        // counts as published.
        boolean elementPublished = forcePublish || isPublished(ciElement) || (configProperties.isPublishDefaults() && elementLocked);
        boolean okToSet = true;
        boolean okToChangeLocked = true;

        // In publish mode, an unpublished element drops the value of a plain item. For a map the
        // value is still applied, because fromXmlConfigMap decides entry by entry. The map's own
        // locked state, however, is restored to its original value afterwards.
        if (configProperties.isPublishMode() && !elementPublished)
        {
            if (isConfigItem)
            {
                // In publish mode a config item whose xml element isn't published is ignored
                if (log.isTraceEnabled())
                {
                    log.trace(msg("fromXml: Xml Element is NOT marked publish during publish only mode: "+configItem, comp, field));
                }
                // If publishDefaults is configured, we need to make sure to update the locked state.
                if (configProperties.isPublishDefaults())
                {
                    // okToChangeLocked is still true at this point, so the item takes the
                    // element's locked state even though its value is not applied.
                    configItem.setLocked(okToChangeLocked ? elementLocked : originalLocked);
                }
                okToSet = false;
            }
            else
            {
                // Keep the map's locked state when the element has no publish bit.
                okToChangeLocked = false;
            }
        }

        // If the local value is locked and we're set to enforce locked elements outside publish mode, don't set it
        if ( okToSet && originalLocked && configProperties.isEnforceLocked() && !configProperties.isPublishMode() )
        {
            // Enforcing locked values applies only outside publish mode. In publish mode, a locked
            // local value can still be replaced by a published element.
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: Locked Xml Element ignored: "+configItem, comp, field));
            }
            okToSet = false;
        }

        // If field has a special annotation and client is applying defaults ignore the xml element
        if ( okToSet && configProperties.isApplyingDefaults() && field.isAnnotationPresent(ConfigIgnoreDefaults.class))
        {
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: Xml Element is ignored when applying defaults: "+configItem, comp, field));
            }
            okToSet = false;
        }

        // Client-only fields are ignored when applying client-only properties
        if ( okToSet && configProperties.isClientOnly() && field.isAnnotationPresent(ConfigClientOnly.class))
        {
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: Client-side only Xml Element is ignored when applying server xml: "+configItem, comp, field));
            }
            okToSet = false;
        }

        // Every rejecting check above leads here before the item is unlocked. As a result, a
        // rejected item keeps its locked state, except where the publishDefaults branch already
        // updated it.
        if ( !okToSet )
        {
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: The value not ok to set. - okToSet="+okToSet, comp, field));
            }
            return;
        }

        // The finally block restores a locked state even if applying the value throws. Without it,
        // an item could be left unlocked.
        try
        {
            // Unlock local value so that we can apply the possibly modified value from the xml element
            configItem.setLocked(false);
            // if published flag was set / config value was published...
            if (elementPublished && configProperties.isPreservePublish())
            {
                // set the published bit.
                configItem.setPublish(true);
            }
            // Apply the element's value
            if (isConfigItem)
            {
                fromXmlConfigItem(ciElement, comp, field);
            }
            else if (ConfigMap.class.isAssignableFrom(field.getType()))
            {
                // The map element found by getElement is passed on; entry-level merging, removal
                // and notification all happen in fromXmlConfigMap.
                fromXmlConfigMap(ciElement, comp, field, parent, forcePublish);
            }
        }
        finally
        {
            // Restore the locked state
            configItem.setLocked(okToChangeLocked ? elementLocked : originalLocked);
        }
    }

    /**
     * Runs when the XML value was discarded because the local item is dirty. If the XML value
     * matches the local value, or both are null, the dirty mark is cleared while the value is
     * kept. For example, a dirty local "abc" against XML "abc" becomes clean. When the values
     * differ, the item stays dirty.
     */
    @SuppressWarnings("unchecked")
    private void setDirtyState(IConfigComponent comp, Field field, Element ciElement) throws Exception{
        ConfigItem<?> configItem = (ConfigItem) field.get(comp);
        Serializable value = getXmlFieldValue(ciElement, field);
        if( value == null && configItem.getValue() == null ){
            // local and remote are null.  need to clean local.
            configItem.markClean();
        }else if( value != null && value.equals(configItem.getValue()) ){
            // local and remote are equal.  need to clean local.
            configItem.markClean();
        }
    }

    /**
     * Decodes an element with the same rules as fromXmlConfigItem but without changing anything.
     * It returns null for a nil element, for a field with no type argument, and for text that does
     * not parse. The custom-transformer path here does not receive the current value.
     */
    private Serializable getXmlFieldValue(Element ciElement, Field field) throws Exception{
        if (XmlTool.isNull(ciElement))
        {
            return null;
        }
        else if (XmlTool.hasCustomTransformer(field))
        {
            return (Serializable)XmlTool.getFieldValueFromXml(field, ciElement, this.configProperties);
        }
        else
        {
            Class type = getParameterizedType(field);
            if (type != null)
            {
                String text = ciElement.getTextContent();
                return (Serializable) getTypedValue(type, text);
            }
        }
        return null;
    }

    /**
     * Applies a ConfigItem's element in one of three ways: nil sets null, a custom transformer
     * returns the value, or the text is parsed with the field's generic type argument. Only a
     * value that is actually applied marks the item clean.
     */
    @SuppressWarnings("unchecked")
    private void fromXmlConfigItem(Element ciElement, IConfigComponent comp, Field field) throws Exception
    {
        ConfigItem configItem = (ConfigItem) field.get(comp);
        // Local edits win unless overwriteDirtyFields is set or the element itself is locked. A
        // locked element therefore always overrides a dirty local value.
        if (!configProperties.overwriteDirtyFields() && configItem.isDirty() && !isLocked(ciElement))
        {
            // if the local value is dirty, discard xml unless the element is locked
            if (log.isTraceEnabled())
            {
                log.trace(msg("fromXml: Xml Element ignored, local configItem is modified: " + configItem, comp, field));
            }
            setDirtyState(comp, field, ciElement);
        }
        else
        {
            // A nil element clears the value and marks it clean, but it does not touch any
            // mirrored system property.
            if (XmlTool.isNull(ciElement))
            {
                // The element is marked nil
                if (log.isTraceEnabled())
                {
                    log.trace(msg("fromXml: value is nil.", comp, field));
                }
                // The value is assigned null.
                configItem.setValue(null);
                configItem.markClean();
            }
            else if (XmlTool.hasCustomTransformer(field))
            {
                // The transformer receives the current value. A null result leaves both the value
                // and its dirty state as they were, and this path never sets a system property.
                Serializable value = (Serializable) XmlTool.transformFieldFromXml(field, ciElement, configItem.getValue(), this.configProperties);
                if (value != null)
                {
                    configItem.setValue(value);
                    configItem.markClean();
                }
            }
            else
            {
                // The type comes from the field's generic argument; for example,
                // ConfigItem<Integer> parses its text as an Integer. A raw ConfigItem has no
                // argument and is only logged.
                Class type = getParameterizedType(field);
                if (type != null)
                {
                    String text = ciElement.getTextContent();
                    Serializable value = (Serializable) getTypedValue(type, text);
                    // Null here comes from a parse failure or an unsupported type, and in either
                    // case the existing value is kept.
                    if (value != null)
                    {
                        configItem.setValue(value);
                        configItem.markClean();
                        setSystemProperty(field, value);
                    }
                    else
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace(msg("fromXml: No value for type=" + type, comp, field));
                        }
                    }
                }
                else
                {
                    log.warn(msg("fromXml: Unable to get parameterized type.", comp, field));
                }
            }
        }
    }

    /**
     * A nested component is looked up by its ConfigId under parent. When its element is absent the
     * component is left as it is, so partial documents only touch the components they name.
     */
    private void fromXmlConfigComponent(IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception
    {
        IConfigComponent childComp = (IConfigComponent) field.get(comp);
        String id = getConfigId(field);
        if (id != null)
        {
            Element e = XmlTool.getElement(parent, id);
            if (e != null)
            {
                fromXml(childComp, e, forcePublish);
            }
            else
            {
                if (log.isTraceEnabled())
                {
                    log.trace(msg("fromXml: child component NOT FOUND. id=" + id, comp, field));
                }
            }
        }
        else
        {
            log.warn(msg("fromXml: ConfigId MISSING for component!", comp, field));
        }
    }

    /**
     * Finds the entry elements of a map element. If the tag lookup finds nothing, all child nodes
     * of e are used instead. In non-strict mode the list is scanned for the first element that has
     * an id or has an element child. If that first element child has an id, its siblings replace
     * the list, which accepts one extra wrapping level. An example is a wrapper element whose
     * children are id-bearing entries.
     */
    public static XmlTool.ElementList getMapChildElements(Element e, String tagName, boolean strict)
    {
        XmlTool.ElementList list = XmlTool.getElements(e, tagName);
        if (list == null || list.size() <= 0)
        {
            // if find 0 elements in current format, try just adding all elements.
            list = new XmlTool.ElementList(e.getChildNodes());
        }
        if (!strict)
        {
            // if non-strict, try adding children of children.
            for (Element childElem : list)
            {
                String idString = XmlTool.get(childElem, Xml.ID);
                if (LangUtils.hasValue(idString))
                {
                    // An element that already carries an id means the list is already the entries,
                    // so it is returned as found.
                    return list;
                }
                NodeList nl = childElem.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++)
                {
                    final Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        final Element childElement = (Element) n;
                        idString = XmlTool.get(childElement, Xml.ID);
                        if (LangUtils.hasValue(idString))
                        {
                            list = new XmlTool.ElementList(nl);
                        }
                        else
                        {
                            // When the inner element has no id, the warning is logged but the
                            // outer list is still returned unchanged.
                            log.warn("getMapChildElements() Couldn't find children for " + tagName);
                        }
                        return list;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Merges the map element's entries into the local map by id. Existing entries are updated, or
     * removed on a published remove instruction. Missing entries are created where allowed, and
     * local entries absent from the XML are swept out when the mode permits. Listeners are
     * notified only if membership changed.
     */
    @SuppressWarnings("unchecked")
    private void fromXmlConfigMap(Element e, IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception
    {
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null)
        {
            return;
        }
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap) field.get(comp);

        boolean mapElementLocked = isLocked(e);
        boolean mapElementPublished = isPublished(e);
        // The map element counts as published through its own attribute, or when publishDefaults
        // is on and it is locked. This later lets unpublished entries be added, and it allows the
        // removal sweep in publish mode.
        mapElementPublished |= configProperties.isPublishDefaults() && mapElementLocked;
        // The cleared flag is only ever set from XML; a document without the attribute does not
        // reset it.
        if (isCleared(e))
        {
            map.setCleared(true);
        }
        boolean changed = false;

        // Every id that parses is recorded, even for entries that may not change anything. So an
        // unpublished entry in publish mode still protects its local counterpart from the removal
        // sweep.
        Set<Object> xmlIds = new HashSet<Object>();
        String childId = annotation.childId();

        boolean publishMode = configProperties.isPublishMode();
        boolean strict = configProperties.isStrict();

        for (Element childElem : getMapChildElements(e, childId, strict))
        {
            // A RuntimeException fails only the current entry and the loop moves on. Checked
            // exceptions, such as those from newInstance or fromXml, propagate out of the whole
            // merge.
            try
            {
                String idString = XmlTool.get(childElem, Xml.ID);
                if (!LangUtils.hasValue(idString))
                {
                    // If there is no id attribute, the id is taken from the text of a child
                    // element named by alternativeItemId, when the annotation supplies one.
                    String alternativeItemId = annotation.alternativeItemId();
                    if (LangUtils.hasValue(alternativeItemId))
                    {
                        try
                        {
                            Element element = XmlTool.getElement(childElem, alternativeItemId);
                            idString = element != null ? element.getTextContent() : null;
                        }
                        catch (Exception ex)
                        {
                            // A failed alternative lookup is only logged; idString stays empty and
                            // the entry is skipped below.
                            DebugException d = new DebugException("Exception getting alternative item id!" +
                                                                  " alternativeItemId=" + alternativeItemId +
                                                                  ", childElem=" + childElem + ", " + ex, ex);
                            log.warn(d.getMessage(), d);
                        }
                    }
                    if (!LangUtils.hasValue(idString))
                    {
                        log.warn("fromXml: Map of config components has an item with an invalid id=" + idString + ", childElem=" + childElem);
                        continue;
                    }
                }
                // The id text is parsed with the map's key type through getTypedValue; for
                // example, a Long key turns "7" into 7L. An unsupported key type or unparsable
                // text yields null, and the entry is skipped.
                Object itemId = getTypedValue(map.getKeyType(), idString);
                if (itemId == null)
                {
                    log.warn("fromXml: Map of config components has an item with an invalid id=" + idString + ", type=" + map.getKeyType());
                    continue;
                }

                // Retrieve the xml element's attributes
                boolean elementLocked = isLocked(childElem);
                boolean elementPublished = forcePublish || isPublished(childElem);
                boolean elementRemoved = isRemoved(childElem);
                boolean okToChange = true;
                // publishDefaults makes a locked entry count as published, matching the rule used
                // for items.
                elementPublished |= configProperties.isPublishDefaults() && elementLocked;

                if (publishMode && !elementPublished)
                {
                    // Non-published elements may not change anything in publish mode
                    okToChange = false;
                }

                xmlIds.add(itemId);
                AConfigMapComponent<Object> existingItem = map.get(itemId);
                if (existingItem != null)
                {
                    // Map Entry exists locally...

                    // Handle remove instruction
                    if (publishMode && okToChange && elementRemoved)
                    {
                        // Entries are removed only in publish mode and only for published entries.
                        // Outside publish mode the removed attribute is just stored on the entry
                        // at the end of this step.
                        changed |= map.removeFromXml(existingItem.getId());
                        continue;
                    }

                    // Keep track of originals for later
                    boolean originalLocked = existingItem.isLocked();
                    // The entry is unlocked so its fields can be applied. The finally block then
                    // sets the element's locked state when changes are allowed, or restores the
                    // original otherwise.
                    try
                    {
                        // Ignore local locked value
                        existingItem.setLocked(false, elementPublished);
                        // call from xml
                        fromXml(existingItem, childElem, elementPublished);
                    }
                    finally
                    {
                        existingItem.setLocked(okToChange ? elementLocked : originalLocked, elementPublished);
                        // if published flag was set / config value was published...
                        if (elementPublished && configProperties.isPreservePublish())
                        {
                            // set the published bit.
                            existingItem.setPublish(true);
                        }
                        // The removed flag is copied from the element in both directions, so an
                        // element without it clears a previously removed entry.
                        existingItem.setRemoved(elementRemoved);
                    }
                }
                else
                {
                    // Map Entry does not exist locally; add it unless it may not change anything
                    // or it's a removed item while applying client-only properties
                    if ( (okToChange || mapElementPublished) && !(elementRemoved && configProperties.isClientOnly()) )
                    {
                        // The map's value type needs an accessible no-argument constructor. A new
                        // entry is added when changes are allowed or the map element is published;
                        // for example, an unpublished entry under a published map is still added
                        // in publish mode. Removed entries are not added while clientOnly is set.
                        AConfigMapComponent<Object> newItem = (AConfigMapComponent<Object>) map.getValueType().newInstance();
                        newItem.setId(itemId);
                        newItem.setRemoved(elementRemoved);
                        // The entry joins the map before its fields are filled, and changed
                        // records whether the map reported the addition.
                        changed |= map.addFromXml(newItem);
                        // Published status is forced onto the new entry's fields when the entry or
                        // the whole map element is published.
                        fromXml(newItem, childElem, elementPublished || mapElementPublished);
                        newItem.setLocked(elementLocked, elementPublished && configProperties.isPreservePublish());
                        // if published flag was set / config value was published...
                        if (elementPublished && configProperties.isPreservePublish())
                        {
                            // set the published bit.
                            newItem.setPublish(true);
                        }
                    }
                }
            }
            catch (RuntimeException rte)
            {
                // Runtime failures, including a failed cast of the new instance, are wrapped so
                // the log names the component and the entry tag.
                DebugException d = new DebugException("Exception creating a new IConfigComponent instance."  +
                                                      " comp=" + comp +
                                                      ", childId=" + childId + ", " + rte, rte);
                log.warn(d.getMessage(), d);
            }
        }
        // Remove all IDs from the map whose id was not in the xml
        if (!publishMode || (mapElementLocked && mapElementPublished && configProperties.isPublishMode()))
        {
            // This sweep runs always outside publish mode; in publish mode it runs only if the map
            // element is both locked and published. For example, with local keys 1, 2 and 3 and
            // XML ids 1 and 3, key 2 is removed. A map element with no entries removes every local
            // entry.
            List<Object> keys = map.keySet();
            for (Object key : keys)
            {
                if (!xmlIds.contains(key))
                {
                    changed |= map.removeFromXml(key);
                }
            }
        }
        // Listeners get at most one notification per merge, and only when an add or remove
        // reported a change.
        if (changed)
        {
            // Only notify of xml-to-java update if the map changed.
            map.notifyUpdateFromXml();
        }
    }

    /**
     * Returns the field's first generic type argument, because the loop returns on its first pass.
     * That argument must be a plain class for the cast to succeed. A non-parameterized field, or
     * one with no arguments, gives null.
     */
    private Class getParameterizedType(Field field)
    {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType)
        {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            for (Type argument : types)
            {
                return (Class) argument;
            }
        }
        return null;
    }

    /**
     * Matches the exact class, covering primitives and their wrappers. A parse failure, such as
     * "abc" for Integer or null text for a number, is logged and gives null, as does an
     * unsupported type. Boolean never fails: any text other than "true" (in any case) gives false.
     * Character takes a single-character string and otherwise gives a space, so "ab" becomes ' '.
     */
    private Object getTypedValue(Class type, String text)
    {
        try
        {
            if (type.equals(String.class))
            {
                return text;
            }
            if (type.equals(int.class) || type.equals(Integer.class))
            {
                return new Integer(text);
            }
            if (type.equals(long.class) || type.equals(Long.class))
            {
                return new Long(text);
            }
            if (type.equals(short.class) || type.equals(Short.class))
            {
                return new Short(text);
            }
            if (type.equals(float.class) || type.equals(Float.class))
            {
                return new Float(text);
            }
            if (type.equals(double.class) || type.equals(Double.class))
            {
                return new Double(text);
            }
            if (type.equals(byte.class) || type.equals(Byte.class))
            {
                return new Byte(text);
            }
            if (type.equals(boolean.class) || type.equals(Boolean.class))
            {
                return new Boolean(text);
            }
            if (type.equals(char.class) || type.equals(Character.class))
            {
                return new Character(text.length()==1?text.charAt(0):' ');
            }
            if (type.equals(Date.class))
            {
                return XmlTool.fromDateXml(text);
            }
            if (type.equals(File.class))
            {
                return new File(text);
            }
            log.info("fromXml: Unsupported type=" + type);
        }
        catch (Exception e)
        {
            log.warn("Exception parsing value=" + text + ", type=" + type + ", " + e);
        }
        return null;
    }

    /**
     * These flag helpers read and write boolean attributes named by the Xml constants. The writers
     * on the serialising side call them only with true.
     */
    private boolean isLocked(Element e)
    {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    private void setLocked(Element e, boolean locked)
    {
        XmlTool.setBoolean(e, Xml.LOCKED, locked);
    }

    private boolean isPublished(Element e)
    {
        return XmlTool.getBoolean(e, Xml.PUBLISH);
    }

    private void setPublish(Element e, boolean publish)
    {
        XmlTool.setBoolean(e, Xml.PUBLISH, publish);
    }

    private boolean isRemoved(Element e)
    {
        return XmlTool.getBoolean(e, Xml.REMOVED);
    }

    private void setRemoved(Element e, boolean removed)
    {
        XmlTool.setBoolean(e, Xml.REMOVED, removed);
    }

    private boolean isCleared(Element e){
        return XmlTool.getBoolean(e, Xml.CLEARED);
    }

    private void setCleared(Element e, boolean removed)
    {
        XmlTool.setBoolean(e, Xml.CLEARED, removed);
    }

    /**
     * Runs only when systemProperties is enabled and the field has ConfigSystem. The value is
     * stringified with string concatenation, so Integer 8080 is stored as "8080".
     */
    private void setSystemProperty(Field field, Object value)
    {
        if (configProperties.isSystemProperties())
        {
            ConfigSystem cs = field.getAnnotation(ConfigSystem.class);
            if (cs != null)
            {
                String key = cs.value();
                log.trace("Setting system property for field=" + field + ": " + key + "=" + value);
                System.setProperty(key, "" + value);
            }
        }
    }

    /**
     * The element name comes from ConfigId for items and from ConfigCollectionId.id() for maps.
     * Any other AConfigItem subtype gets no name, so null is returned without a warning and the
     * caller treats the element as not found.
     */
    private Element getElement(IConfigComponent comp, Field field, Element parent)
    {
        // Determine Id
        String id = null;
        Class cl = field.getType();
        if( ConfigItem.class.isAssignableFrom(cl) )
        {
            id = getConfigId(field);
            if (id == null)
            {
                log.warn(msg("fromXml: ConfigId MISSING for config item!", comp, field));
                return null;
            }
        }
        else if( ConfigMap.class.isAssignableFrom(cl) )
        {
            ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
            if (annotation == null)
            {
                log.warn(msg("fromXml: Annotation MISSING for config item!", comp, field));
                return null;
            }
            id = annotation.id();
        }

        Element e=null;
        if( id != null ){
            e = XmlTool.getElement(parent, id);
        }
        return e;
    }

    /**
     * Fields without ConfigId give null, which every caller logs and skips.
     */
    private String getConfigId(Field field)
    {
        ConfigId cid = field.getAnnotation(ConfigId.class);
        if (cid != null)
        {
            return cid.value();
        }
        return null;
    }

    /**
     * Fields marked ConfigDev are processed only in the dev environment; all other fields are
     * always processed.
     */
    private boolean isValid(Field field)
    {
        if (field.isAnnotationPresent(ConfigDev.class))
        {
            return SystemProperties.isDevEnv();
        }
        else
        {
            return true;
        }
    }

    /**
     * Appends component and field details only when they are present, giving for example "text;
     * component=C; field=F".
     */
    private static String msg(String msg, IConfigComponent comp, Field field)
    {
        return msg + (comp != null ? "; component=" + comp : "") + (field != null ? "; field=" + field : "");
    }

    /**
     * These names are the element and attribute names on both the writing and reading sides.
     * Renaming one would stop existing documents from being read with the same meaning.
     */
    public interface Xml
    {
        public final String CONFIG = "config";
        public final String ID = "id";
        public final String VERSION = "version";
        public final String MODIFIED = "modified";
        public final String LOCKED = "locked";
        public final String PUBLISH = "publish";
        public final String REMOVED = "removed";
        public final String CLEARED = "cleared";
    }
}
