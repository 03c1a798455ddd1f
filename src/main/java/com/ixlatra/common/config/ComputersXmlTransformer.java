/*
 * Reads and writes a whole set of computers: fromXml collects every "computer" child of the parent
 * into a HashMap keyed by guid, and toXml writes each map value as its own "computer" element,
 * reusing the single-computer logic of the superclass.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputersXmlTransformer extends ComputerXmlTransformer {
	private static final Logger log = LoggerFactory.getLogger(ComputersXmlTransformer.class);

	public ComputersXmlTransformer() {
	}

	@Override
	public Object fromXml(Object target, Node parent) throws Exception {
		Map<Long, Computer> computers = new HashMap<Long, Computer>();
		target = computers;
		for (Element compElem : XmlTool.getElements((Element) parent, "computer")) {
			Computer computer = (Computer) super.fromXml(null, compElem);
			// Elements sharing a guid collapse into one entry; the last one read wins.
			computers.put(computer.getGuid(), computer);
		}
		return target;
	}

	@Override
	public void toXml(Object source, Document doc, Node parent) throws Exception {
		if (source instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<Long, Computer> computers = (Map<Long, Computer>) source;
			// Map keys are not written; each element's guid comes from the Computer itself.
			for (Computer computer : computers.values()) {
				super.toXml(computer, doc, parent);
			}
		}
		else {
			log.warn("toXml: INVALID source object type. source=" + source);
		}
	}

}
