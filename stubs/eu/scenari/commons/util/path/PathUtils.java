// Stand-in for the Scenari platform (not served by any registry): only the members this project calls.
package eu.scenari.commons.util.path;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PathUtils {
  /** Décompresse l'archive pZip dans le dossier pFolder. */
  public static void unzip(Path pZip, Path pFolder) throws IOException {
    try (InputStream vIn = Files.newInputStream(pZip); ZipInputStream vZip = new ZipInputStream(vIn)) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) {
        Path vPath = pFolder.resolve(vEntry.getName());
        if (vEntry.isDirectory()) {
          Files.createDirectories(vPath);
        }
        else {
          Files.createDirectories(vPath.getParent());
          Files.copy(vZip, vPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
