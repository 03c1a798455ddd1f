package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** An interface that defines conversion between xml/object. */
public interface IXmlTransformer {

  /** Construct and populated the given instance or create and return a new instance if objInst is null. */
  public Object fromXml(Object objInst, Node node) throws Exception;

  /** Get an xml representation of the object. */
  public void toXml(Object obj, Document doc, Node node) throws Exception;

  Object getValue(Node node, Class targetClass) throws Exception;
}// end class
