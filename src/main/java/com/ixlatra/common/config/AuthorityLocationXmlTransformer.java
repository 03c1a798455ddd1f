/*
 * Converts an AuthorityLocation to and from the child values of one XML element, using the key
 * names in the nested Xml interface. toXml writes the fields onto the given parent element.
 * fromXml delegates to getValue, which builds a fresh AuthorityLocation from the element, trimming
 * and normalizing text on the way in.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthorityLocationXmlTransformer implements IXmlTransformer {
	
	private static final Logger log = LoggerFactory.getLogger(AuthorityLocationXmlTransformer.class);

	@Override
	public Object fromXml(Object target, Node parent) throws Exception {
		if (parent != null) {
			return getValue(parent, null);
		} else {
			log.warn("fromXml: INVALID parent node, no matching element. parent={}", parent);
			return target;
		}
	}

	@Override
	public void toXml(Object source, Document doc, Node parent) throws Exception {
		if (source instanceof AuthorityLocation) {
			AuthorityLocation auth = (AuthorityLocation)source;
			// parent must be an Element or the cast throws ClassCastException.
			Element e = (Element)parent;
			// Address and secondary address are written only when they have a value; username,
			// password and registration key are written unconditionally.
			if (LangUtils.hasValue(auth.getAddress())) {
			    XmlTool.set(e, Xml.ADDRESS, auth.getFullAddress());
			}
			if (LangUtils.hasValue(auth.getSecondaryAddress())) {
			    XmlTool.set(e, Xml.SECONDARY_ADDRESS, auth.getSecondaryAddress());
			}
			XmlTool.set(e, Xml.USERNAME_KEY, auth.getUsername());
			// The raw password is written as is, matching getValue, which sets it untrimmed.
			XmlTool.set(e, Xml.PASSWORD_KEY, auth.getRawPassword());
			XmlTool.set(e, Xml.REGISTRATION_KEY, auth.getRegistrationKey());
			X509PublicKey transportPublicKey = auth.getTransportPublicKey();
			if (transportPublicKey != null) {
				XmlTool.set(e, Xml.TRANSPORT_PUBLIC_KEY, transportPublicKey.getBase64Encoded());	
			}
			XmlTool.setBoolean(e, Xml.HIDE_ADDRESS_KEY, auth.isHideAddress());
		} else {
			log.warn("toXml: INVALID source object type. source={}", source);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getValue(Node parent, Class targetClass) throws Exception {
		Element e = (Element)parent;
		// A null parent returns null; a non-Element node has already failed the cast.
		if (e != null) {
			AuthorityLocation auth = new AuthorityLocation();
			String value = XmlTool.get(e, Xml.ADDRESS);
			if (LangUtils.hasValue(value)) {
				auth.setAddress(value.trim());
			}
			value = XmlTool.get(e, Xml.SECONDARY_ADDRESS);
			if (LangUtils.hasValue(value)) {
			    auth.setSecondaryAddress(value.trim());
			}
			value = XmlTool.get(e, Xml.USERNAME_KEY);
			if (LangUtils.hasValue(value)) {
				auth.setUsername(value.trim());
			}
			value = XmlTool.get(e, Xml.PASSWORD_KEY);
			if (LangUtils.hasValue(value)) {
				auth.setPassword(value);
			}
			value = XmlTool.get(e, Xml.REGISTRATION_KEY);
			if (LangUtils.hasValue(value)) {
				// Registration keys are trimmed, lower-cased and stripped of dashes, e.g. "
				// AB12-CD34 " becomes "ab12cd34".
				value = value.trim().toLowerCase().replaceAll("-","");
			}
			// Set even when the value is empty or null, unlike the other string fields.
			auth.setRegistrationKey(value);
			value = XmlTool.get(e, Xml.TRANSPORT_PUBLIC_KEY);
			if (LangUtils.hasValue(value)) {
				// The trimmed text is parsed by RSAKeyUtility into a public key; any exception it
				// throws propagates, since getValue declares throws Exception.
				X509PublicKey x509PublicKey = RSAKeyUtility.getX509PublicKey(value.trim());
				auth.setTransportPublicKey(x509PublicKey);
			}
			boolean hide = XmlTool.getBoolean(e, Xml.HIDE_ADDRESS_KEY);
			auth.setHideAddress(hide);
			return auth;
		}
		return null;
	}

	//
	// Inner Classes
	//

	protected interface Xml {

	    static final String AUTHORITY = "authority";
	    static final String ADDRESS = "address";
	    static final String SECONDARY_ADDRESS = "secondaryAddress";
	    static final String REGISTRATION_KEY = "registrationKey";
	    static final String USERNAME_KEY = "username";
	    static final String PASSWORD_KEY = "password";
	    static final String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
	    static final String HIDE_ADDRESS_KEY = "hideAddress";
	}
}
