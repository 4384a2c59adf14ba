package com.velvevo.m.co.donnee;

import eu.scenari.commons.util.xml.FragmentSaxHandlerBase;
import eu.scenari.core.agt.IAgtType;

/**
 * Handler SAX de la définition d'une donnée d'un type de composant.
 */
public abstract class XSaxHandlerAData extends FragmentSaxHandlerBase {
  protected final IAgtType fCompType;
  protected IDataResolver fResolver = null;

  public XSaxHandlerAData(IAgtType pCompType) {
    fCompType = pCompType;
  }

  public void setResolver(IDataResolver pResolver) {
    fResolver = pResolver;
  }
}
