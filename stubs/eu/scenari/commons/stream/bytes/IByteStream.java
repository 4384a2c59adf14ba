// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.stream.bytes;

import java.io.OutputStream;

/** Un flux d'octets à écrire. */
public interface IByteStream {
  void writeIn(OutputStream pOut) throws Exception;

  void closeStream() throws Exception;
}
