/*
 * Reads the attributes of scope elements in an XML definition and passes them as settings to an
 * OutlineWalker supplied at construction. Each block element (startingPoint, endingPoint,
 * uncleFrom, uncleTo, uncleDesc, currentDesc) calls the matching walker setter at once, with
 * defaults for any missing attribute. A stopCompType element is added to whichever block element
 * was seen last, so stop types must come after their block in document order. The get helpers turn
 * attribute strings into walker constants, ints and booleans, and subclasses can reuse them.
 */
package com.velvevo.m.ge.donnee;

import com.velvevo.m.co.donnee.XSaxHandlerAData;
import com.velvevo.m.ge.agent.OutlineWalker;

import eu.scenari.core.agt.IAgtType;

import org.xml.sax.Attributes;

public abstract class ScopeSaxHandler extends XSaxHandlerAData {

  public static final String TAG_STARTINGPOINT = "startingPoint";
  public static final String TAG_ENDINGPOINT   = "endingPoint";
  public static final String TAG_UNCLEFROM     = "uncleFrom";
  public static final String TAG_UNCLETO       = "uncleTo";
  public static final String TAG_UNCLEDESC     = "uncleDesc";
  public static final String TAG_CURRENTDESC   = "currentDesc";
  public static final String TAG_STOPCOMPTYPE  = "stopCompType";

  /**
   * Local name of the last block element started; it is never cleared when the block ends, so a
   * later stopCompType still goes to that block until another block element starts.
   */
  String      fCurrentBlock = null;
  OutlineWalker fWalker       = null;

  public ScopeSaxHandler(IAgtType pCompType, OutlineWalker pWalker) {
    super(pCompType);
    fWalker = pWalker;
  }

  /**
   * Returns true when the element is a scope element, false otherwise so a caller can handle it.
   * Names are compared with ==, so a match needs the parser's local name to be the same String
   * instance as the constant, e.g. an interned string.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_STARTINGPOINT) {
      fCurrentBlock = pLocalName;
      // Missing attributes default to a downward direction, offset 0 and include true.
      fWalker.setStartingPoint(getDir(pAttributes, OutlineWalker.DIR_DOWN), getOffset(pAttributes, 0), getInclude(pAttributes, true));
    } else if (pLocalName == TAG_ENDINGPOINT) {
      fCurrentBlock = pLocalName;
      fWalker.setEndingPoint(getDepth(pAttributes, OutlineWalker.NOLIMIT), getDepthFrom(pAttributes, OutlineWalker.FROM_ROOT));
    } else if (pLocalName == TAG_UNCLEFROM) {
      fCurrentBlock = pLocalName;
      // For uncleFrom and uncleTo the direction defaults to DIR_NONE, not DIR_DOWN as for
      // startingPoint.
      fWalker.setUncleFrom(getDir(pAttributes, OutlineWalker.DIR_NONE), getOffset(pAttributes, 0));
    } else if (pLocalName == TAG_UNCLETO) {
      fCurrentBlock = pLocalName;
      fWalker.setUncleTo(getDir(pAttributes, OutlineWalker.DIR_NONE), getOffset(pAttributes, 0));
    } else if (pLocalName == TAG_UNCLEDESC) {
      fCurrentBlock = pLocalName;
      fWalker.setUncleDesc(getDepth(pAttributes, OutlineWalker.NOLIMIT), getDepthFrom(pAttributes, OutlineWalker.FROM_ROOT));
    } else if (pLocalName == TAG_CURRENTDESC) {
      fCurrentBlock = pLocalName;
      // For currentDesc, depth is counted from the current node by default; the other depth blocks
      // count from the root.
      fWalker.setCurrDesc(getDepth(pAttributes, OutlineWalker.NOLIMIT), getDepthFrom(pAttributes, OutlineWalker.FROM_CURRENT));
    } else if (pLocalName == TAG_STOPCOMPTYPE) {
      // A stopCompType seen before any block element finds fCurrentBlock null, matches no branch
      // and is dropped, yet the method still returns true.
      if (fCurrentBlock == TAG_STARTINGPOINT) {
        fWalker.addStartingPointStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      } else if (fCurrentBlock == TAG_ENDINGPOINT) {
        fWalker.addEndingPointStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      } else if (fCurrentBlock == TAG_UNCLEFROM) {
        fWalker.addUncleFromStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      } else if (fCurrentBlock == TAG_UNCLETO) {
        fWalker.addUncleToStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      } else if (fCurrentBlock == TAG_UNCLEDESC) {
        fWalker.addUncleDescStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      } else if (fCurrentBlock == TAG_CURRENTDESC) {
        fWalker.addCurrDescStopOnCompType(pAttributes.getValue("code"), getInclude(pAttributes, true));
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Maps null to pDefault, "none" to DIR_NONE and "up" to DIR_UP; any other value, e.g.
   * dir="left", gives DIR_DOWN.
   */
  protected short getDir(Attributes pAttributes, short pDefault) {
    String vDir = pAttributes.getValue("dir");
    if (vDir == null) {
      return pDefault;
    } else if (vDir.equals("none")) {
    	return OutlineWalker.DIR_NONE;
    } else {
    	return vDir.equals("up") ? OutlineWalker.DIR_UP : OutlineWalker.DIR_DOWN;
    }
  }

  /**
   * "max" maps to NOLIMIT; any other value goes through Integer.parseInt, so offset="2" gives 2
   * and a non-numeric value throws NumberFormatException.
   */
  protected int getOffset(Attributes pAttributes, int pDefault) {
    String vOffset = pAttributes.getValue("offset");
    if (vOffset == null) {
      return pDefault;
    } else if (vOffset.equals("max")) {
      return OutlineWalker.NOLIMIT;
    } else {
      return Integer.parseInt(vOffset);
    }
  }

  /**
   * Same scheme as getOffset, with "noLimit" as the keyword for NOLIMIT.
   */
  protected int getDepth(Attributes pAttributes, int pDefault) {
    String vDepth = pAttributes.getValue("depth");
    if (vDepth == null) {
      return pDefault;
    } else if (vDepth.equals("noLimit")) {
      return OutlineWalker.NOLIMIT;
    } else {
      return Integer.parseInt(vDepth);
    }
  }

  protected boolean getInclude(Attributes pAttributes, boolean pDefault) {
    String vInclude = pAttributes.getValue("include");
    if (vInclude == null) {
      return pDefault;
    } else {
    	// Only the exact value "y" is true; "yes" or "Y" give false, not the default.
    	return vInclude.equals("y");
    }
  }

  protected short getDepthFrom(Attributes pAttributes, short pDefault) {
    String vDepthFrom = pAttributes.getValue("depthFrom");
    if (vDepthFrom == null) {
      return pDefault;
    } else {
    	// Only "current" gives FROM_CURRENT; any other value that is present gives FROM_ROOT.
    	return vDepthFrom.equals("current") ? OutlineWalker.FROM_CURRENT : OutlineWalker.FROM_ROOT;
    }
  }
}
