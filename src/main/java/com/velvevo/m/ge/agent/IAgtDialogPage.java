package com.velvevo.m.ge.agent;

/**
 * Un dialogue qui peut avoir une page.
 */
public interface IAgtDialogPage extends IAgtDialogNavigable {
  /** L'url de la page (éventuellement "mutabledst:url"), null si l'agent n'a pas de page. */
  String getPageUrl();
}
