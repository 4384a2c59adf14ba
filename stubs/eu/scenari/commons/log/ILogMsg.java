// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.log;

/** Un message de log et son niveau. */
public interface ILogMsg {
  enum LogType { Info, Warning, Error }

  LogType getLogType();
}
