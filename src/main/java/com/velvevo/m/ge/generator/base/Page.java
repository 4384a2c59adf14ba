package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.src.ISrcNode;

/**
 * Une page : son dialogue, son modèle, son fichier de destination.
 */
public class Page implements IPage {
  protected final IAgtDialogPage fDialog;
  protected final ITemplatePage fTemplate;
  protected ISrcNode fDestFile = null;
  protected boolean fDone = false;

  public Page(IAgtDialogPage pDialog, ITemplatePage pTemplate) {
    fDialog = pDialog;
    fTemplate = pTemplate;
  }

  public String getDestUri() {
    return fDestFile.getSrcUri();
  }

  /** Une page garde sa première destination : ses liens restent justes. */
  public void setDestFile(ISrcNode pDestFile) {
    if (fDestFile == null) fDestFile = pDestFile;
  }

  public boolean isDone() {
    return fDone;
  }
}
