package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;

import eu.scenari.core.dialog.IContext;
import eu.scenari.core.dialog.IDialog;
import eu.scenari.gen.IGen;

/**
 * Un générateur : crée les pages des dialogues, exporte les ressources et résout leurs urls.
 */
public interface IGenerator extends IGen {
  void generate(IContext pContext) throws Exception;

  IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception;

  String resolveDestUri2DestUrl(String pDestUri);

  String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception;

  /** Le résultat de la génération : un chemin de la destination. */
  void setResultat(String pPath);
}
