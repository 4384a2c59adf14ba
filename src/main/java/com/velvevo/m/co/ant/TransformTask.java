/*
 * An Ant task that takes the src attribute relative to the project base directory and the dst
 * attribute relative to the folder named by the vFolderDest property. It runs the source through a
 * content transform whose parameters come from the params query string, then writes the resulting
 * bytes into the destination node.
 */
package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcNodeFile;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.scenari.commons.stream.bytes.IByteStream;
import eu.scenari.src.transform.TfmParams;

import java.io.File;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * &lt;transform src="" dst="" params=""/&gt; : transforme src (de la publication) en dst (de la destination).
 */
public class TransformTask extends Task {
  protected String fSrc;
  protected String fDst;
  protected String fParams;

  public void setSrc(String pSrc) {
    fSrc = pSrc;
  }

  public void setDst(String pDst) {
    fDst = pDst;
  }

  public void setParams(String pParams) {
    fParams = pParams;
  }

  @Override
  public void execute() throws BuildException {
    // Each path is resolved without aliases, and the node may not exist yet; for dst that is
    // expected, because newOutputStream creates missing parent folders.
    ISrcNode vSrc = SrcFeaturePaths.findNodeByPath(new SrcNodeFile(getProject().getBaseDir()), fSrc, false);
    ISrcNode vDst = SrcFeaturePaths.findNodeByPath(new SrcNodeFile(new File(getProject().getProperty("vFolderDest"))), fDst, false);
    try {
      IByteStream vStream = SrcFeatureTransform.transformContent(vSrc, TfmParams.newTfmParamsByQueryString(fParams, null));
      try (OutputStream vOut = vDst.newOutputStream(false)) {
        vStream.writeIn(vOut);
      }
      finally {
        // Runs after the output stream is closed, so the transform stream is released even when
        // writing fails.
        vStream.closeStream();
      }
    }
    catch (Exception e) {
      // Any failure inside the try, including bad params, is wrapped with the source path so that
      // Ant stops the build.
      throw new BuildException("Echec de la transformation de " + fSrc + " : " + e, e);
    }
  }
}
