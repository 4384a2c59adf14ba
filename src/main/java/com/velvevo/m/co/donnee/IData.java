/*
 * A component-type datum with a level, rendered for a dialog, owner and arguments as a string or
 * into a writer.
 */
package com.velvevo.m.co.donnee;

import eu.scenari.core.dialog.IDialog;

import java.io.Writer;

/**
 * Une donnée d'un type de composant.
 */
public interface IData {
  int getLevel() throws Exception;

  String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception;
}
