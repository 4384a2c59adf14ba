/*
 * Base for generators that write a static site from a publication tree into a destination tree.
 * generate clears the result and checks that a destination is set. It then lets the subclass
 * prepare diff mode and produce the output. Whether that succeeds or throws, it clears the page
 * registry, the page queue and the current context. Pages are registered once per place in the
 * outline and queued; wTreatStackPages drains the queue and writes each page as UTF-8 through its
 * template, recording its uri so that relative links can be built. Traces and properties are not
 * cleared by generate.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.scenari.commons.log.ILogMsg;
import eu.scenari.commons.log.LogMgr;
import eu.scenari.core.dialog.IContext;
import eu.scenari.core.dialog.IDialog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base des générateurs écrivant un site statique depuis une publication (fPubRoot) vers une destination (fDestRoot).
 */
public abstract class GeneratorStatic implements IGenerator {
  /** Le contexte de génération en cours. */
  public static class CurrentContext {
    /** La page en cours d'écriture. */
    public String fCurrentDestUri = null;
  }

  /** Encodage des urls, null : aucun. */
  protected String fUrlEncoding = null;
  protected boolean fModeGenerateByDiff = false;
  protected ISrcNode fPubRoot = null;
  protected ISrcNode fDestRoot = null;
  protected final Map<String, Object> fProperties = new LinkedHashMap<>();
  protected final List<String> fTraces = new ArrayList<>();
  /**
   * The key is the ancestor agents followed by the agent itself, so the same agent reached at two
   * places in the outline gets two pages.
   */
  protected final Map<List<Object>, Page> fPages = new HashMap<>();
  /**
   * Used as a FIFO queue: add appends and poll takes from the head, so pages found while writing a
   * page are written after those already queued.
   */
  protected final ArrayDeque<Page> fStackPages = new ArrayDeque<>();
  /**
   * Replaced with a fresh instance after each generation, so a reference kept across generate
   * calls points to the discarded one.
   */
  protected CurrentContext fCurrentContext = new CurrentContext();
  protected String fResultat = null;

  public void setPubRoot(ISrcNode pPubRoot) {
    fPubRoot = pPubRoot;
  }

  public void setDestRoot(ISrcNode pDestRoot) {
    fDestRoot = pDestRoot;
  }

  public void setProperty(String pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  public Object getProperty(String pKey) {
    return fProperties.get(pKey);
  }

  public Iterator getProperties() {
    return fProperties.entrySet().iterator();
  }

  /** Les traces, chacune précédée de son niveau. */
  public List<String> getTraces() {
    return fTraces;
  }

  public void setResultat(String pPath) {
    fResultat = pPath;
  }

  public String getResultat() {
    return fResultat;
  }

  public CurrentContext getCurrentContext() {
    return fCurrentContext;
  }

  public void generate(IContext pContext) throws Exception {
    // Cleared first so that a failed generation does not leave the previous result; setResultat is
    // expected during xGenerate.
    fResultat = null;
    try {
      if (!initDestination()) throw LogMgr.newException("La destination de la génération n'est pas définie.");
      initGenerateByDiff(pContext);
      xGenerate(pContext);
    }
    finally {
      // Runs even when the destination check or the generation throws, so the next run starts with
      // no leftover pages.
      wResetAfterGenerate();
    }
  }

  public boolean initDestination() {
    return fDestRoot != null;
  }

  protected abstract void initGenerateByDiff(IContext pContext) throws Exception, IOException, DestLockException;

  protected abstract void xGenerate(IContext pContext) throws Exception;

  public abstract void wDeleteDynamicFiles(IContext pContext) throws Exception;

  protected void wResetAfterGenerate() {
    fPages.clear();
    fStackPages.clear();
    fCurrentContext = new CurrentContext();
  }

  public void addTrace(String pMsg, ILogMsg.LogType pLogType) {
    // Each trace is stored as the log type, then ": ", then the message.
    fTraces.add(pLogType + ": " + pMsg);
  }

  public void addTrace(ILogMsg pMsg) {
    addTrace(pMsg.toString(), pMsg.getLogType());
  }

  /** L'url de pTo relative au dossier de la page pFrom (la racine si null). */
  public static String buildRelativeUrl(String pFrom, String pTo, String pEncoding) {
    // Splitting with limit -1 keeps the trailing empty segment, so the last element is the file
    // name and only earlier ones are folders. For example, from "/a/b/p.html" to "/a/c/q.html" the
    // common prefix is "", "a", giving one "../" for "b" and the result "../c/q.html". A null
    // pFrom becomes "/", giving the target path without its leading slash.
    String[] vFrom = (pFrom == null ? "/" : pFrom).split("/", -1);
    String[] vTo = pTo.split("/", -1);
    int vCommon = 0;
    while (vCommon < vFrom.length - 1 && vCommon < vTo.length - 1 && vFrom[vCommon].equals(vTo[vCommon])) vCommon++;
    StringBuilder vUrl = new StringBuilder();
    for (int i = vCommon; i < vFrom.length - 1; i++) vUrl.append("../");
    vUrl.append(String.join("/", Arrays.copyOfRange(vTo, vCommon, vTo.length)));
    // The whole relative url is encoded, and encodeUrl keeps the '/' separators.
    return pEncoding != null ? HUrl.encodeUrl(vUrl.toString(), pEncoding) : vUrl.toString();
  }

  /** Résout un chemin de ressource de la publication. */
  public IXxxUri resolveXxxPath(String pPath, IDialog pDialog, Object pOwner) {
    // The publication path is returned unchanged as the source uri; getSourceFromXxxUri then
    // resolves it under fPubRoot.
    return () -> pPath;
  }

  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IDialog pDialog) {
    return SrcFeaturePaths.findNodeByPath(fPubRoot, pXxxUri.getSrcUri(), false);
  }

  /** La page d'un agent à une place du plan ; une page nouvelle est empilée. */
  protected Page findOrAddPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) {
    List<Object> vKey = new ArrayList<>(pDialog.getHierarchy());
    vKey.add(pDialog.getAgent());
    // computeIfAbsent queues a page only the first time a key is seen, so repeated links to the
    // same place share one page.
    return fPages.computeIfAbsent(vKey, k -> {
      Page vPage = new Page(pDialog, pTemplatePage);
      fStackPages.add(vPage);
      return vPage;
    });
  }

  /** Ecrit les pages empilées (et celles qu'elles empilent). */
  protected void wTreatStackPages() throws Exception {
    for (Page vPage; (vPage = fStackPages.poll()) != null;) {
      if (vPage.isDone()) continue;
      // Set before the template runs, so that links written into this page can be made relative to
      // it through getCurrentContext.
      fCurrentContext.fCurrentDestUri = vPage.getDestUri();
      // fDestFile must already be set by this point, since getDestUri on the previous line
      // dereferences it.
      try (Writer vWriter = new OutputStreamWriter(vPage.fDestFile.newOutputStream(false), StandardCharsets.UTF_8)) {
        vPage.fTemplate.writePage(vPage.fDialog, this, vWriter);
      }
      // Reached only when the template and the writer close succeed; a failing page stays not
      // done, and its exception leaves the loop.
      vPage.fDone = true;
    }
  }

  /** pDst s'il est libre, sinon un nom libre nom_XXXX.ext à côté. */
  protected ISrcNode xLookForFreeDst(ISrcNode pDst) {
    String vName = pDst.getContentName();
    String vExt = "";
    // The search starts at index 1, so a leading dot stays in the name: ".htaccess" has no
    // extension, while "page.min.js" splits into "page" and ".min.js".
    int vInsertPoint = vName.indexOf('.', 1);
    if (vInsertPoint > 0) {
      vExt = vName.substring(vInsertPoint);
      vName = vName.substring(0, vInsertPoint);
    }
    ISrcNode vDst = pDst;
    // Loops until a candidate does not exist (status -1), trying a random four-letter suffix each
    // time, such as "page_qxzb.html" next to "page.html".
    while (vDst.getContentStatus() != -1) {
      // The leading "../" steps from pDst to its folder, so each candidate is a sibling of pDst.
      vDst = SrcFeaturePaths.findNodeByPath(pDst, "../" + vName + "_" + encodeId((int) (Math.random() * 456975)) + vExt, false);
    }
    return vDst;
  }

  /** 4 lettres pour un id de 0 à 456975. */
  protected static String encodeId(int pId) {
    char[] vId = new char[4];
    // Fills base-26 digits from the right with 'a' as zero, so 0 gives "aaaa" and 27 gives "aabb".
    // Higher digits beyond four are dropped.
    for (int i = 3; i >= 0; i--, pId /= 26) vId[i] = (char) ('a' + pId % 26);
    return new String(vId);
  }

  /** Vide la destination. */
  protected void wResetDestination(IContext pContext) throws Exception {
    ArrayList<ISrcNode> vChildren = new ArrayList<>();
    fDestRoot.listChildrenNodes(vChildren);
    // Only the children are removed; fDestRoot itself is kept.
    for (ISrcNode vChild : vChildren) xRemoveDst(vChild);
  }

  protected void xRemoveDst(ISrcNode pDst) throws Exception {
    pDst.removeNode();
  }
}
