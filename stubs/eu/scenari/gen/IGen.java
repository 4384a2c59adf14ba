// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.gen;

import eu.scenari.commons.log.ILogMsg;

public interface IGen {
  void addTrace(String pMsg, ILogMsg.LogType pLogType);
}
