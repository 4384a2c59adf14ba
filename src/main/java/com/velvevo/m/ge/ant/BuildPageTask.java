package com.velvevo.m.ge.ant;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;

import eu.scenari.core.dialog.IContext;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * &lt;buildPage/&gt; : crée la page du dialogue racine (référence vDialog) avec le modèle du contexte. Les pages qu'elle lie
 * suivent par la pile du générateur.
 */
public class BuildPageTask extends Task {
  @Override
  public void execute() throws BuildException {
    IAgtDialogPage vDialog = (IAgtDialogPage) getProject().getReference("vDialog");
    IContext vContext = vDialog.getContext();
    try {
      ((IGenerator) vContext.getAdapted(IGenerator.class)).createPage(vDialog, (ITemplatePage) vContext.getAdapted(ITemplatePage.class));
    }
    catch (Exception e) {
      throw new BuildException(e);
    }
  }
}
