/*
 * A file-system node addressed by a root folder plus a uri, where "" is the root and findNodeChild
 * appends "/name". Status, listing and streams query the disk on each call, so a node can name a
 * path that does not exist yet.
 */
package com.velvevo.src;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Noeud source du système de fichiers, sous un dossier racine.
 */
public class SrcNodeFile implements ISrcNode {
  protected final File fRoot;
  protected final String fUri;

  public SrcNodeFile(File pRoot) {
    this(pRoot, "");
  }

  protected SrcNodeFile(File pRoot, String pUri) {
    fRoot = pRoot;
    fUri = pUri;
  }

  public File getFile() {
    return new File(fRoot, fUri);
  }

  public int getContentStatus() {
    File vFile = getFile();
    // 1 means a file, 2 a folder, and -1 that nothing exists at the path.
    return vFile.isFile() ? 1 : vFile.isDirectory() ? 2 : -1;
  }

  public String getContentName() {
    // For the root uri "" there is no '/', so lastIndexOf gives -1 and the empty uri is returned.
    return fUri.substring(fUri.lastIndexOf('/') + 1);
  }

  public String getSrcUri() {
    return fUri;
  }

  public ISrcNode getSrcRoot() {
    return new SrcNodeFile(fRoot);
  }

  public ISrcNode findNodeChild(String pName) {
    return new SrcNodeFile(fRoot, fUri + "/" + pName);
  }

  public void listChildrenNodes(List pList) {
    String[] vNames = getFile().list();
    // list() returns null when the node is not a readable folder; nothing is added then.
    if (vNames == null) return;
    // Sorting by name makes listing and copy order independent of the file system.
    Arrays.sort(vNames);
    for (String vName : vNames) pList.add(findNodeChild(vName));
  }

  public InputStream newInputStream(boolean pBuffered) throws IOException {
    InputStream vIn = new FileInputStream(getFile());
    return pBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  public OutputStream newOutputStream(boolean pAppend) throws IOException {
    File vFile = getFile();
    // The mkdirs result is not checked; a failure surfaces when the stream is opened.
    vFile.getParentFile().mkdirs();
    return new FileOutputStream(vFile, pAppend);
  }

  public void removeNode() throws IOException {
    // Removing a missing node does nothing.
    if (getContentStatus() < 0) return;
    try (Stream<java.nio.file.Path> vPaths = Files.walk(getFile().toPath())) {
      // Reverse order puts children before their parents, so each folder is empty by the time it
      // is deleted.
      for (java.nio.file.Path vPath : (Iterable<java.nio.file.Path>) vPaths.sorted(Comparator.reverseOrder())::iterator) Files.delete(vPath);
    }
  }

  @Override
  public String toString() {
    return getFile().getPath();
  }
}
