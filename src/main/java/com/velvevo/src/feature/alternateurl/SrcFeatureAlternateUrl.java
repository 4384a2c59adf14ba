package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcNodeFile;

import java.nio.file.Path;

public class SrcFeatureAlternateUrl {
  /** Le chemin du fichier du noeud, null si ce n'est pas un noeud du système de fichiers. */
  public static String getFilePath(ISrcNode pNode) {
    return pNode instanceof SrcNodeFile ? ((SrcNodeFile) pNode).getFile().getAbsolutePath() : null;
  }

  public static Path getFileAsPath(ISrcNode pNode) {
    return pNode instanceof SrcNodeFile ? ((SrcNodeFile) pNode).getFile().toPath() : null;
  }
}
