// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.core.agt;

import eu.scenari.core.dialog.IContext;

public interface ICtxAdapterAgtProvider {
  String AGTPRINCREF_ROOTGEN = "rootGen";

  IAgent getAgtPrincByRef(String pRef, IContext pContext) throws Exception;
}
