/*
 * Converts one User to and from DOM elements. toXml appends a "user" element holding each field
 * under the names in Xml, plus any custom properties through PropertiesXmlTransformer. fromXml
 * goes through getValue, which finds the user element and lets userFromXml fill a new User.
 * UsersXmlTransformer builds on these methods to handle a whole map.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserXmlTransformer implements IXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger(UserXmlTransformer.class);

    public UserXmlTransformer() {
    }

    /**
     * The incoming target is ignored; the result is always a new User from getValue.
     */
    public Object fromXml(Object target, Node parent) throws Exception {
        target = getValue(parent, null);
        return target;
    }

    /**
     * Any source that is not a User is only logged and writes nothing. The parent must be an
     * Element, or the cast throws ClassCastException.
     */
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof User) {
            final User user = (User) source;
            userToXml(user, doc, (Element) parent);
        } else {
            log.warn("toXml: INVALID source object type. source=" + source);
        }
    }

    /**
     * Reads the fields with the same names userToXml writes.
     */
    private void userFromXml(User user, Element e) throws Exception {
        user.setUserId(XmlTool.getInt(e, Xml.USER_ID));
        user.setUserUid(XmlTool.get(e, Xml.USER_UID));
        user.setFirstName(XmlTool.get(e, Xml.FIRST_NAME));
        user.setLastName(XmlTool.get(e, Xml.LAST_NAME));
        user.setUsername(XmlTool.get(e, Xml.USERNAME));
        user.setEmail(XmlTool.get(e, Xml.EMAIL));
        user.setOrgName(XmlTool.get(e, Xml.ORG_NAME));

        // orgId, parentOrgId and offeredBytes are optional. They are set only when present, so
        // otherwise the User keeps whatever values it was constructed with.
        Integer orgId = XmlTool.getIntOptional(e, Xml.ORG_ID);
        if (orgId != null) {
            user.setOrgId(orgId);
        }
        Integer parentOrgId = XmlTool.getIntOptional(e, Xml.PARENT_ORG_ID);
        if (parentOrgId != null) {
            user.setParentOrgId(parentOrgId);
        }

        user.setFriendshipStatus(XmlTool.get(e, Xml.FRIENDSHIP_STATUS));
        user.setOffered(XmlTool.getBoolean(e, Xml.OFFERED));
        Long oBytes = XmlTool.getLongOptional(e, Xml.OFFERED_BYTES);
        if (oBytes != null) {
            user.setOfferedBytes(oBytes);
        }

        // Fills the User's own Properties object from the same user element, so properties nested
        // there by userToXml are read back.
        new PropertiesXmlTransformer().fromXml(user.getProperties(), e);
    }

    /**
     * Appends the new user element under parent and writes every field into it.
     */
    private void userToXml(User user, Document doc, Element parent) throws Exception {
        final Element e = XmlTool.add(doc, parent, Xml.USER);

        XmlTool.setInt(e, Xml.USER_ID, user.getUserId());
        XmlTool.set(e, Xml.USER_UID, user.getUserUid());
        XmlTool.set(e, Xml.FIRST_NAME, user.getFirstName());
        XmlTool.set(e, Xml.LAST_NAME, user.getLastName());
        XmlTool.set(e, Xml.USERNAME, user.getUsername());
        XmlTool.set(e, Xml.EMAIL, user.getEmail());
        XmlTool.set(e, Xml.ORG_NAME, user.getOrgName());
        XmlTool.setInt(e, Xml.ORG_ID, user.getOrgId());
        XmlTool.setInt(e, Xml.PARENT_ORG_ID, user.getParentOrgId());
        XmlTool.set(e, Xml.FRIENDSHIP_STATUS, user.getFriendshipStatus());
        XmlTool.setBoolean(e, Xml.OFFERED, user.isOffered());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, user.getOfferedBytes());
        // A properties block is written only when there is at least one property. Null or empty
        // properties add nothing.
        final Properties props = user.getProperties();
        if (props != null && props.size() > 0) {
            new PropertiesXmlTransformer().toXml(props, doc, e);
        }
    }

    /**
     * targetClass is not read. The parent counts as the user element when its node name is "user";
     * otherwise XmlTool.getElement looks for a "user" element under it. If none is found, the miss
     * is logged and an unfilled, non-null User is still returned.
     */
    public Object getValue(Node parent, Class targetClass) throws Exception {
        final User user = new User();
        Element userElem = null;
        Element pe = (Element) parent;
        if (Xml.USER.equals(pe.getNodeName())) {
            userElem = pe;
        } else {
            userElem = XmlTool.getElement((Element) parent, Xml.USER);
        }
        if (userElem != null) {
            userFromXml(user, userElem);
        } else {
            log.warn("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return user;
    }

    /**
     * Shared with UsersXmlTransformer through its protected access; changing a name here changes
     * both the written and the expected XML.
     */
    protected static interface Xml {
        String USERS = "users";
        String USER = "user";
        String USER_ID = "userId";
        String USER_UID = "userUid";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String USERNAME = "username";
        String EMAIL = "email";
        String ORG_NAME = "orgName";
        String ORG_ID = "orgId";
        String PARENT_ORG_ID = "parentOrgId";
        String FRIENDSHIP_STATUS = "friendshipStatus";
        String OFFERED = "offered";
        String OFFERED_BYTES = "offeredBytes";
    }
}
