package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** An interface that defines conversion between xml/object. This interface adds xml metadata. */
public interface IXmlTransformerWithProperties extends IXmlTransformer {

  /** Construct and populated the given instance or create and return a new instance if objInst is null. */
  public Object fromXml(Object objInst, Node node, IXmlProperties props) throws Exception;

  /** Get an xml representation of the object. */
  public void toXml(Object obj, Document doc, Node node, IXmlProperties props) throws Exception;

  Object getValue(Node node, IXmlProperties props, Class targetClass) throws Exception;
}// end class
