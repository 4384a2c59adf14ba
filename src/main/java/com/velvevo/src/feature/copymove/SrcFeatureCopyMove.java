/*
 * Recursively copies a file or a folder tree between source nodes, optionally removing the
 * destination first.
 */
package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SrcFeatureCopyMove {
  /** Remplace la destination existante. */
  public static final int ITEB_REPLACE = 1;

  /** Copie un fichier ou un dossier. */
  public static void copy(ISrcNode pSrc, ISrcNode pDst, int pOptions) throws Exception {
    // The replace flag is passed down the recursion, so each nested destination is also removed
    // before it is copied.
    if ((pOptions & ITEB_REPLACE) != 0) pDst.removeNode();
    // Folders recurse into each child by name; an empty source folder creates nothing at the
    // destination.
    if (pSrc.getContentStatus() == 2) {
      ArrayList<ISrcNode> vChildren = new ArrayList<>();
      pSrc.listChildrenNodes(vChildren);
      for (ISrcNode vChild : vChildren) copy(vChild, pDst.findNodeChild(vChild.getContentName()), pOptions);
      return;
    }
    // Anything not a folder is opened as a file, so a missing source fails here.
    try (InputStream vIn = pSrc.newInputStream(false); OutputStream vOut = pDst.newOutputStream(false)) {
      vIn.transferTo(vOut);
    }
  }
}
