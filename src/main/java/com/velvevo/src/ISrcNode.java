package com.velvevo.src;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Un noeud source : fichier, dossier ou noeud encore inexistant.
 */
public interface ISrcNode {
  /** -1 : inexistant, 1 : fichier, 2 : dossier. */
  int getContentStatus();

  String getContentName();

  /** Chemin depuis la racine, commençant par '/'. */
  String getSrcUri();

  ISrcNode getSrcRoot();

  ISrcNode findNodeChild(String pName);

  void listChildrenNodes(List pList);

  InputStream newInputStream(boolean pBuffered) throws IOException;

  /** Crée les dossiers parents au besoin. */
  OutputStream newOutputStream(boolean pAppend) throws IOException;

  /** Supprime le noeud, et son contenu pour un dossier. */
  void removeNode() throws IOException;
}
