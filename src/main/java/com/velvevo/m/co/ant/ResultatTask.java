package com.velvevo.m.co.ant;

import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.generator.IGenerator;

import org.apache.tools.ant.Task;

/**
 * &lt;resultat path=""/&gt; : nomme le résultat de la génération, un chemin de la destination.
 */
public class ResultatTask extends Task {
  protected String fPath;

  public void setPath(String pPath) {
    fPath = pPath;
  }

  @Override
  public void execute() {
    IAgtDialogNavigable vDialog = (IAgtDialogNavigable) getProject().getReference("vDialog");
    ((IGenerator) vDialog.getContext().getAdapted(IGenerator.class)).setResultat(fPath);
  }
}
