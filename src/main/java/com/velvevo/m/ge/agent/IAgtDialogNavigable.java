package com.velvevo.m.ge.agent;

import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.IAgtDialog;
import eu.scenari.core.dialog.IContext;

import java.util.List;

/**
 * Un dialogue situé dans le plan : ses agents ancêtres (la racine d'abord) et son contexte.
 */
public interface IAgtDialogNavigable extends IAgtDialog {
  List<IAgent> getHierarchy();

  void setHierarchy(List<IAgent> pHierarchy);

  IContext getContext();

  void setContext(IContext pContext);
}
