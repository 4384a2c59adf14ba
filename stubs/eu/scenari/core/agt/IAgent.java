// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.core.agt;

import java.util.List;

public interface IAgent {
  IAgent getAgtPrinc();

  IAgtType getAgtType();

  IAgtDialog newDialog();

  /** Les agents enfants dans le plan. */
  List<IAgent> getChildren();
}
