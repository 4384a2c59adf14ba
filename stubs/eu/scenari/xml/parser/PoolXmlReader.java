// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.xml.parser;

import java.util.ArrayDeque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/** Pool de XMLReader du parseur SAX du JDK, conscients des namespaces. */
public class PoolXmlReader {
  static final PoolXmlReader sSingleton = new PoolXmlReader();
  protected final ArrayDeque<XMLReader> fFree = new ArrayDeque<>();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  public synchronized XMLReader popXmlReader(boolean pNamespaceAware) throws Exception {
    if (!fFree.isEmpty()) return fFree.pop();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(pNamespaceAware);
    return vFactory.newSAXParser().getXMLReader();
  }

  public synchronized void freeXmlReader(XMLReader pReader) {
    fFree.push(pReader);
  }
}
