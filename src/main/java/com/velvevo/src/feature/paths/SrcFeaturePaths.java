package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SrcFeaturePaths {
  /**
   * Le noeud au chemin pPath depuis pFrom ("../" remonte d'un noeud, "/" part de la racine). Le noeud peut ne pas exister.
   * pAliases : chemins d'alias non gérés par le système de fichiers, sans effet ici.
   */
  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pAliases) {
    Deque<String> vSegs = new ArrayDeque<>();
    String vPath = pPath.startsWith("/") ? pPath : pFrom.getSrcUri() + "/" + pPath;
    for (String vSeg : vPath.split("/")) {
      if (vSeg.equals("..")) vSegs.pollLast();
      else if (!vSeg.isEmpty() && !vSeg.equals(".")) vSegs.addLast(vSeg);
    }
    ISrcNode vNode = pFrom.getSrcRoot();
    for (String vSeg : vSegs) vNode = vNode.findNodeChild(vSeg);
    return vNode;
  }

  public static ISrcNodeResolver newSrcNodeResolver(ISrcNode pNode, ISrcAliasResolver pAliasResolver) {
    return new ISrcNodeResolver() {
      public ISrcNode getSrcNode() {
        return pNode;
      }

      /** Les entités sont résolues par le parseur depuis l'identifiant système du document. */
      public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
        return null;
      }
    };
  }

  public static String getXmlSystemId(ISrcNodeResolver pResolver) {
    Path vPath = SrcFeatureAlternateUrl.getFileAsPath(pResolver.getSrcNode());
    return vPath != null ? vPath.toUri().toString() : pResolver.getSrcNode().getSrcUri();
  }
}
