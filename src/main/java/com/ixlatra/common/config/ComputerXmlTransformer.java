/*
 * Converts one Computer to and from a DOM element named "computer", with one child value per field
 * plus nested properties. toXml checks the source type and hands a Computer to computerToXml,
 * which appends the element under the given parent. fromXml ignores its target and delegates to
 * getValue, which finds the element and fills a fresh Computer through computerFromXml. Both
 * directions use the same Xml names, so a field written by one method but not read by the other is
 * lost on a round trip.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputerXmlTransformer implements IXmlTransformer {
	private static final Logger log = LoggerFactory.getLogger(ComputerXmlTransformer.class);

	@Override
	public Object fromXml(Object target, Node parent) throws Exception {
		// The passed target is discarded and a new Computer is built, so callers must use the
		// returned object.
		target = getValue(parent, null);
		return target;
	}

	@Override
	public void toXml(Object source, Document doc, Node parent) throws Exception {
		if (source instanceof Computer) {
			Computer computer = (Computer) source;
			// The parent must be a DOM Element or this cast throws ClassCastException; any other
			// source type is only logged and nothing is written.
			computerToXml(computer, doc, (Element) parent);
		}
		else {
			log.warn("toXml: INVALID source object type. source=" + source);
		}
	}

	private void computerFromXml(Computer computer, Element compElem) throws Exception {
		computer.setGuid(XmlTool.getLong(compElem, Xml.GUID));
		// parentGuid is optional in both directions: computerToXml writes it only when non-null,
		// and here it is set only when present.
		Long parentGuid = XmlTool.getLongOptional(compElem, Xml.PARENT_GUID);
		if (parentGuid != null) {
			computer.setParentGuid(parentGuid);
		}
		computer.setAddress(XmlTool.get(compElem, Xml.ADDRESS));
		computer.setPort(XmlTool.getInt(compElem, Xml.PORT));
		computer.setName(XmlTool.get(compElem, Xml.NAME));
		computer.setUserId(XmlTool.getInt(compElem, Xml.USER_ID));
		computer.setSource(XmlTool.getBoolean(compElem, Xml.SOURCE));
		computer.setAvailableTarget(XmlTool.getBoolean(compElem, Xml.AVAILABLE_TARGET));
		computer.setTarget(XmlTool.getBoolean(compElem, Xml.TARGET));
		Long offeredBytes = XmlTool.getLong(compElem, Xml.OFFERED_BYTES);
		// When this yields null the setter is skipped and the Computer keeps its current offered
		// bytes value.
		if (offeredBytes != null) {
			computer.setOfferedBytesOnTarget(offeredBytes);

		}
		computer.setDeleted(XmlTool.getBoolean(compElem, Xml.DELETED));
		computer.setBlocked(XmlTool.getBoolean(compElem, Xml.BLOCKED));
		computer.setBackupCode(XmlTool.get(compElem, Xml.BACKUP_CODE));
		String md5Hex = XmlTool.get(compElem, Xml.SECURITY_KEY_MD5);
		// The checksum travels as hex text; an absent or empty value leaves the data key checksum
		// unset, matching computerToXml, which writes it only when non-null.
		if (LangUtils.hasValue(md5Hex)) {
			byte[] bytes = ByteArray.fromHex(md5Hex);
			MD5Value md5 = new MD5Value(bytes);
			computer.setDataKeyChecksum(md5);
		}
		new PropertiesXmlTransformer().fromXml(computer.getProperties(), compElem);
	}

	private void computerToXml(Computer computer, Document doc, Element parent) throws Exception {
		// Each call appends a new "computer" element, so repeated calls with the same parent
		// produce siblings.
		Element e = XmlTool.add(doc, parent, Xml.COMPUTER);
		XmlTool.setLong(e, Xml.GUID, computer.getGuid());
		Long parentGuid = computer.getParentGuid();
		if (parentGuid != null) {
			XmlTool.setLong(e, Xml.PARENT_GUID, parentGuid);
		}
		XmlTool.set(e, Xml.ADDRESS, computer.getAddress());
		XmlTool.setInt(e, Xml.PORT, computer.getPort());
		XmlTool.set(e, Xml.NAME, computer.getName());
		XmlTool.setInt(e, Xml.USER_ID, computer.getUserId());
		XmlTool.setBoolean(e, Xml.SOURCE, computer.isSource());
		XmlTool.setBoolean(e, Xml.AVAILABLE_TARGET, computer.isAvailableTarget());
		XmlTool.setBoolean(e, Xml.TARGET, computer.isTarget());
		XmlTool.setLong(e, Xml.OFFERED_BYTES, computer.getOfferedBytesOnTarget());
		XmlTool.setBoolean(e, Xml.DELETED, computer.isDeleted());
		XmlTool.setBoolean(e, Xml.BLOCKED, computer.isBlocked());
		XmlTool.set(e, Xml.BACKUP_CODE, computer.getBackupCode());
		if (computer.getDataKeyChecksum() != null) {
			XmlTool.set(e, Xml.SECURITY_KEY_MD5, computer.getDataKeyChecksum().asHex());
		}
		Properties props = computer.getProperties();
		// A null or empty Properties produces no nested properties output.
		if (props != null && props.size() > 0) {
			new PropertiesXmlTransformer().toXml(props, doc, e);
		}
	}

	@Override
	public Object getValue(Node parent, Class targetClass) throws Exception {
		// A Computer is returned even when no element is found, so callers get an empty object and
		// a warning rather than null; targetClass is not used.
		Computer computer = new Computer();
		Element computerElement = null;
		Element pe = (Element) parent;
		// Accepts either the computer element itself or a parent containing one, which lets
		// ComputersXmlTransformer pass each child element directly.
		if (Xml.COMPUTER.equals(pe.getNodeName())) {
			computerElement = pe;
		}
		else {
			computerElement = XmlTool.getElement((Element) parent, Xml.COMPUTER);
		}
		if (computerElement != null) {
			computerFromXml(computer, computerElement);
		}
		else {
			log.warn("fromXml: INVALID parent node, no matching element. parent=" + parent);
		}
		return computer;
	}

	/**
	 * Names shared by reading and writing; renaming one changes the XML format, and documents
	 * using the old name no longer match.
	 */
	protected interface Xml {
		String COMPUTER = "computer";
		String GUID = "guid";
		String PARENT_GUID = "parentGuid";
		String ADDRESS = "address";
		String PORT = "port";
		String NAME = "name";
		String USER_ID = "userId";
		String SOURCE = "source";
		String AVAILABLE_TARGET = "availableTarget";
		String TARGET = "target";
		String OFFERED_BYTES = "offeredBytes";
		String DELETED = "deleted";
		String BLOCKED = "blocked";
		String BACKUP_CODE = "backupCode";
		String SECURITY_KEY_MD5 = "securityKeyMD5";
	}

}
