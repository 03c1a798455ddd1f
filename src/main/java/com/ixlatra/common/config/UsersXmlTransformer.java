/*
 * Extends the single-user transformer to a map of users. Writing emits one "user" element per map
 * value. Reading collects every "user" element under the parent into a HashMap keyed by user id.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UsersXmlTransformer extends UserXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger(UsersXmlTransformer.class);

    public UsersXmlTransformer() {
    }

    /**
     * The passed target is ignored and a new map is returned. If two elements carry the same user
     * id, the later one replaces the earlier.
     */
    public Object fromXml(Object target, Node parent) throws Exception {
        final Map<Integer, User> users = new HashMap<Integer, User>();
        target = users;
        for (Element userElem : XmlTool.getElements((Element) parent, Xml.USER)) {
            // Passes the user element itself, which getValue accepts because its node name is
            // "user".
            User user = (User) super.fromXml(null, userElem);
            users.put(user.getUserId(), user);
        }
        return target;
    }

    /**
     * Only the map's values are written; each id comes from its User, so the keys are not stored.
     */
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof Map) {
            @SuppressWarnings("unchecked")
            final Map<Integer, User> users = (Map<Integer, User>) source;
            for (User user : users.values()) {
                super.toXml(user, doc, parent);
            }
        } else {
            log.warn("toXml: INVALID source object type. source=" + source);
        }
    }

}
