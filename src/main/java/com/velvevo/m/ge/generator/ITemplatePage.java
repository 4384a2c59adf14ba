package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;

import java.io.Writer;

/**
 * Le modèle qui écrit la page d'un dialogue.
 */
public interface ITemplatePage {
  void writePage(IAgtDialogPage pDialog, IGenerator pGenerator, Writer pWriter) throws Exception;
}
