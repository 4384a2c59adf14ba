// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX d'un fragment : le document entier, ou les enfants de l'élément où se trouve le handler parent, à la fin
 * duquel le reader est rendu au parent.
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler {
  protected XMLReader fReader;
  protected ContentHandler fParent;
  protected int fDepth = 0;

  public void initSaxHandlerForRoot(XMLReader pReader) {
    fReader = pReader;
    pReader.setContentHandler(this);
  }

  public void initSaxHandlerForChildren(XMLReader pReader) {
    fParent = pReader.getContentHandler();
    initSaxHandlerForRoot(pReader);
  }

  public XMLReader getXMLReader() {
    return fReader;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    return false;
  }

  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fDepth++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAtts);
    }
    catch (SAXException e) {
      throw e;
    }
    catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fDepth-- == 0 && fParent != null) {
      fReader.setContentHandler(fParent);
      fParent.endElement(pUri, pLocalName, pQName);
      return;
    }
    try {
      xEndElement(pUri, pLocalName, pQName);
    }
    catch (SAXException e) {
      throw e;
    }
    catch (Exception e) {
      throw new SAXException(e);
    }
  }
}
