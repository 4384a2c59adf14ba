// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.log;

import eu.scenari.commons.util.lang.ScException;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Messages attachés aux exceptions. */
public class LogMgr {
  record Msg(String text, ILogMsg.LogType type) implements ILogMsg {
    public LogType getLogType() { return type; }

    public String toString() { return text; }
  }

  static final Map<Throwable, Msg> sMessages = Collections.synchronizedMap(new WeakHashMap<>());

  /** Attache un message à une exception ; le dernier niveau donné est celui du message. */
  public static void addMessage(Throwable pE, String pMsg, ILogMsg.LogType pType) {
    Msg vOld = sMessages.get(pE);
    sMessages.put(pE, new Msg(vOld == null ? pMsg : pMsg + "\n" + vOld.text, pType));
  }

  /** Les messages attachés puis celui de l'exception. */
  public static ILogMsg getMessage(Throwable pE) {
    Msg vMsg = sMessages.get(pE);
    String vOwn = pE.toString();
    return vMsg == null ? new Msg(vOwn, ILogMsg.LogType.Error) : new Msg(vMsg.text + "\n" + vOwn, vMsg.type);
  }

  public static ScException newException(String pFormat, Object... pArgs) {
    return new ScException(String.format(pFormat, pArgs));
  }

  public static ScException wrapMessage(Throwable pCause, String pMsg) {
    return new ScException(pMsg, pCause);
  }
}
