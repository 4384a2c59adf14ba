/*
 * Applies an XSL transformation to a source node, with the stylesheet found from the "xsl" path
 * resolved against that source. transformContent compiles the stylesheet at once but returns a
 * lazy stream that reads the source and transforms it only when writeIn is called. transformAsNode
 * writes that stream to a file in a new temporary directory and returns it as a node.
 */
package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcNodeFile;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.scenari.commons.log.LogMgr;
import eu.scenari.commons.stream.bytes.IByteStream;
import eu.scenari.src.transform.TfmParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transformations de noeuds sources. Transformeur connu : transform=xsl&amp;xsl=chemin de la feuille depuis la source.
 */
public class SrcFeatureTransform {
  public static IByteStream transformContent(ISrcNode pSrc, TfmParams pParams) throws Exception {
    // Only "xsl" is accepted; any other or missing value throws before any node is read.
    if (!"xsl".equals(pParams.get("transform"))) throw LogMgr.newException("Transformation inconnue : %s", pParams.get("transform"));
    ISrcNode vXsl = SrcFeaturePaths.findNodeByPath(pSrc, pParams.get("xsl"), false);
    Transformer vTransformer;
    // The stylesheet input is closed as soon as it is compiled.
    try (InputStream vIn = vXsl.newInputStream(false)) {
      vTransformer = TransformerFactory.newInstance().newTransformer(new StreamSource(vIn));
    }
    return new IByteStream() {
      public void writeIn(OutputStream pOut) throws Exception {
        // Each writeIn call opens the source afresh.
        try (InputStream vIn = pSrc.newInputStream(false)) {
          vTransformer.transform(new StreamSource(vIn), new StreamResult(pOut));
        }
      }

      // Nothing to release, because writeIn closes its own source input.
      public void closeStream() {
      }
    };
  }

  /** Transforme le noeud dans un fichier temporaire ; pKeepName : ce fichier garde le nom de la source. */
  public static ISrcNode transformAsNode(ISrcNode pSrc, TfmParams pParams, boolean pKeepName) throws Exception {
    IByteStream vStream = transformContent(pSrc, pParams);
    // Each call gets its own temporary directory, so keeping the source name cannot clash with
    // another call's output.
    ISrcNode vNode = new SrcNodeFile(Files.createTempDirectory("tfm").toFile()).findNodeChild(pKeepName ? pSrc.getContentName() : "tfm");
    try (OutputStream vOut = vNode.newOutputStream(false)) {
      vStream.writeIn(vOut);
    }
    return vNode;
  }
}
