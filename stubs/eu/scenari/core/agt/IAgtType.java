// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.core.agt;

public interface IAgtType {
  String getCode();
}
