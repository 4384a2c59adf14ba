// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.src.transform;

import java.util.HashMap;

/** Paramètres d'une transformation : key=value&key=value jusqu'au premier ';'. */
public class TfmParams extends HashMap<String, String> {
  public static TfmParams newTfmParamsByQueryString(String pQuery, TfmParams pParent) {
    TfmParams vParams = new TfmParams();
    if (pParent != null) vParams.putAll(pParent);
    int vEnd = pQuery.indexOf(';');
    for (String vPair : (vEnd < 0 ? pQuery : pQuery.substring(0, vEnd)).split("&")) {
      int vEq = vPair.indexOf('=');
      if (vEq > 0) vParams.put(vPair.substring(0, vEq), vPair.substring(vEq + 1));
    }
    return vParams;
  }
}
