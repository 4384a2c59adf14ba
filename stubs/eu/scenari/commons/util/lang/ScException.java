// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.util.lang;

public class ScException extends Exception {
  public ScException(String pMsg) {
    super(pMsg);
  }

  public ScException(String pMsg, Throwable pCause) {
    super(pMsg, pCause);
  }
}
