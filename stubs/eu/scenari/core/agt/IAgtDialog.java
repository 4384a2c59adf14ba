// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.core.agt;

import eu.scenari.core.dialog.IDialog;

public interface IAgtDialog extends IDialog {
  IAgent getAgent();
}
