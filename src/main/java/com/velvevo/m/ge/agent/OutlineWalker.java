package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;

import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.IAgtDialog;
import eu.scenari.core.dialog.IContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Parcours du plan autour du dialogue courant, dans une étendue (scope). Une position est un agent à une place du
 * plan, gardée comme le chemin des agents depuis la racine. Les niveaux comptent depuis la racine (0).
 */
public class OutlineWalker {
  /** Pas de limite. */
  public static final int NOLIMIT = 1073741823;
  /** Directions : aucune, vers le bas (depuis la racine), vers le haut (depuis le courant). */
  public static final short DIR_NONE = 0, DIR_DOWN = 1, DIR_UP = 2;
  /** Origine d'une profondeur : le courant, la racine. */
  public static final short FROM_CURRENT = 4, FROM_ROOT = 8;

  protected boolean fRestrictToMaterializedNode = false;
  protected IAgtDialogNavigable fCurrentDialog = null;
  /** Chemin du courant, et de la position (null : aucune). */
  protected List<IAgent> fCurrent = null;
  protected List<IAgent> fPath = null;

  protected short fStartDir = DIR_DOWN;
  protected int fStartOffset = 0;
  protected boolean fStartInclude = true;
  protected int fEndDepth = NOLIMIT;
  protected short fEndFrom = FROM_ROOT;
  protected int fCurrDescDepth = NOLIMIT;
  protected short fCurrDescFrom = FROM_ROOT;
  protected short fUncleFromDir = DIR_DOWN;
  protected int fUncleFromOffset = 0;
  protected short fUncleToDir = DIR_UP;
  protected int fUncleToOffset = 0;
  protected int fUncleDescDepth = NOLIMIT;
  protected short fUncleDescFrom = FROM_ROOT;
  /** Types d'arrêt : code -> include. */
  protected final Map<String, Boolean> fStartStops = new HashMap<>(), fEndStops = new HashMap<>(), fCurrDescStops = new HashMap<>(),
      fUncleFromStops = new HashMap<>(), fUncleToStops = new HashMap<>(), fUncleDescStops = new HashMap<>();

  /** Calculés pour le courant : niveau du sommet, niveaux des oncles. */
  protected int fTop, fUncleMin, fUncleMax;

  public void setRestrictToMaterializedNode(boolean pRestrict) {
    fRestrictToMaterializedNode = pRestrict;
  }

  public void setStartingPoint(short pDir, int pOffset, boolean pInclude) {
    fStartDir = pDir;
    fStartOffset = pOffset;
    fStartInclude = pInclude;
  }

  public void setEndingPoint(int pDepth, short pDepthFrom) {
    fEndDepth = pDepth;
    fEndFrom = pDepthFrom;
  }

  public void setCurrDesc(int pDepth, short pDepthFrom) {
    fCurrDescDepth = pDepth;
    fCurrDescFrom = pDepthFrom;
  }

  public void setUncleFrom(short pDir, int pOffset) {
    fUncleFromDir = pDir;
    fUncleFromOffset = pOffset;
  }

  public void setUncleTo(short pDir, int pOffset) {
    fUncleToDir = pDir;
    fUncleToOffset = pOffset;
  }

  public void setUncleDesc(int pDepth, short pDepthFrom) {
    fUncleDescDepth = pDepth;
    fUncleDescFrom = pDepthFrom;
  }

  public void addStartingPointStopOnCompType(String pCode, boolean pInclude) {
    fStartStops.put(pCode, pInclude);
  }

  public void addEndingPointStopOnCompType(String pCode, boolean pInclude) {
    fEndStops.put(pCode, pInclude);
  }

  public void addCurrDescStopOnCompType(String pCode, boolean pInclude) {
    fCurrDescStops.put(pCode, pInclude);
  }

  public void addUncleFromStopOnCompType(String pCode, boolean pInclude) {
    fUncleFromStops.put(pCode, pInclude);
  }

  public void addUncleToStopOnCompType(String pCode, boolean pInclude) {
    fUncleToStops.put(pCode, pInclude);
  }

  public void addUncleDescStopOnCompType(String pCode, boolean pInclude) {
    fUncleDescStops.put(pCode, pInclude);
  }

  /** Fixe le courant (null : aucun) et calcule l'étendue autour de lui ; plus de position. */
  public void setCurrentDialog(IAgtDialog pDialog) {
    fCurrentDialog = (IAgtDialogNavigable) pDialog;
    fPath = null;
    if (pDialog == null) {
      fCurrent = null;
      return;
    }
    fCurrent = new ArrayList<>(fCurrentDialog.getHierarchy());
    fCurrent.add(pDialog.getAgent());
    fTop = Math.max(fStartDir == DIR_NONE ? fCurrent.size() - 1 : xLevel(fStartDir, fStartOffset), xStopLevel(fStartStops, 0, 1));
    if (fUncleFromDir == DIR_NONE || fUncleToDir == DIR_NONE) {
      fUncleMin = NOLIMIT;
      fUncleMax = -1;
    }
    else {
      fUncleMin = Math.max(xLevel(fUncleFromDir, fUncleFromOffset), xStopLevel(fUncleFromStops, 0, 1));
      fUncleMax = Math.min(xLevel(fUncleToDir, fUncleToOffset), xStopLevel(fUncleToStops, NOLIMIT, -1));
    }
  }

  public void gotoCurrent() {
    fPath = fCurrent == null ? null : new ArrayList<>(fCurrent);
  }

  public IAgent getAgent() {
    return fPath == null ? null : fPath.get(fPath.size() - 1);
  }

  public boolean gotoParent() {
    List<IAgent> vParent = xParent(fPath);
    if (vParent == null) return false;
    fPath = vParent;
    return true;
  }

  public boolean gotoFirstChild() {
    List<IAgent> vPath = fPath;
    return xMove(true, true, p -> vPath.equals(xParent(p)));
  }

  public boolean gotoLastChild() {
    List<IAgent> vPath = fPath;
    return xMove(false, false, p -> vPath.equals(xParent(p)));
  }

  public boolean gotoNextSibling() {
    List<IAgent> vParent = fPath == null ? null : xParent(fPath);
    return xMove(true, true, p -> Objects.equals(vParent, xParent(p)));
  }

  public boolean gotoPreviousSibling() {
    List<IAgent> vParent = fPath == null ? null : xParent(fPath);
    return xMove(false, true, p -> Objects.equals(vParent, xParent(p)));
  }

  /** Position suivante dans l'ordre du document. */
  public boolean gotoNext() {
    return xMove(true, true, p -> true);
  }

  public boolean gotoPrevious() {
    return xMove(false, true, p -> true);
  }

  /** Va au sommet de l'étendue : la première position du chemin du courant. */
  public boolean gotoRoot() {
    return fCurrent != null && xGotoOnCurrentPath(0);
  }

  /** Descend d'une position vers le courant ; false au courant. */
  public boolean gotoChildAncestor() {
    if (fPath == null || fPath.size() >= fCurrent.size() || !fPath.equals(fCurrent.subList(0, fPath.size()))) return false;
    return xGotoOnCurrentPath(fPath.size());
  }

  /** L'url de la page de la position, depuis la page en cours d'écriture. */
  public String getDialogUrl() throws Exception {
    IAgtDialogPage vDialog = (IAgtDialogPage) getAgent().newDialog();
    vDialog.setHierarchy(new ArrayList<>(fPath.subList(0, fPath.size() - 1)));
    IContext vContext = fCurrentDialog.getContext();
    vDialog.setContext(vContext);
    IGenerator vGenerator = (IGenerator) vContext.getAdapted(IGenerator.class);
    return vGenerator.resolveDestUri2DestUrl(vGenerator.createPage(vDialog, (ITemplatePage) vContext.getAdapted(ITemplatePage.class)).getDestUri());
  }

  protected boolean xGotoOnCurrentPath(int pFromLevel) {
    for (int i = pFromLevel; i < fCurrent.size(); i++) {
      List<IAgent> vPath = new ArrayList<>(fCurrent.subList(0, i + 1));
      if (xIsPosition(vPath)) {
        fPath = vPath;
        return true;
      }
    }
    return false;
  }

  /** Va à la première position qui répond à pMatch, dans l'ordre du document ou à rebours, après la position ou non. */
  protected boolean xMove(boolean pForward, boolean pAfterPosition, Predicate<List<IAgent>> pMatch) {
    if (fPath == null) return false;
    List<List<IAgent>> vAll = new ArrayList<>();
    xListPaths(List.of(fCurrent.get(0)), vAll);
    if (!pForward) Collections.reverse(vAll);
    for (List<IAgent> vPath : vAll.subList(pAfterPosition ? vAll.indexOf(fPath) + 1 : 0, vAll.size())) {
      if (xIsPosition(vPath) && pMatch.test(vPath)) {
        fPath = vPath;
        return true;
      }
    }
    return false;
  }

  protected void xListPaths(List<IAgent> pPath, List<List<IAgent>> pAll) {
    pAll.add(pPath);
    for (IAgent vChild : pPath.get(pPath.size() - 1).getChildren()) {
      List<IAgent> vPath = new ArrayList<>(pPath);
      vPath.add(vChild);
      xListPaths(vPath, pAll);
    }
  }

  /** La plus proche position ancêtre, null si aucune. */
  protected List<IAgent> xParent(List<IAgent> pPath) {
    for (int i = pPath.size() - 1; i > 0; i--) {
      List<IAgent> vPath = new ArrayList<>(pPath.subList(0, i));
      if (xIsPosition(vPath)) return vPath;
    }
    return null;
  }

  /** Un chemin est une position s'il est dans l'étendue (et a une page si restreint). */
  protected boolean xIsPosition(List<IAgent> pPath) {
    int vLast = pPath.size() - 1;
    if (vLast < fTop || (vLast == fTop && !fStartInclude) || !pPath.subList(0, fTop + 1).equals(fCurrent.subList(0, fTop + 1))) return false;
    if (!xDepthOk(vLast, fEndDepth, fEndFrom) || xStopped(pPath, fTop, fEndStops)) return false;
    int vCommon = 0;
    while (vCommon < pPath.size() && vCommon < fCurrent.size() && pPath.get(vCommon) == fCurrent.get(vCommon)) vCommon++;
    if (vCommon == fCurrent.size() && vLast >= vCommon) {
      if (!xDepthOk(vLast, fCurrDescDepth, fCurrDescFrom) || xStopped(pPath, vCommon, fCurrDescStops)) return false;
    }
    else if (vCommon <= vLast) {
      // Branche d'un oncle au niveau vCommon
      if (vCommon < fUncleMin || vCommon > fUncleMax || !xDepthOk(vLast, fUncleDescDepth, fUncleDescFrom) || xStopped(pPath, vCommon, fUncleDescStops)) return false;
    }
    if (!fRestrictToMaterializedNode) return true;
    IAgtDialog vDialog = pPath.get(vLast).newDialog();
    return vDialog instanceof IAgtDialogPage && ((IAgtDialogPage) vDialog).getPageUrl() != null;
  }

  protected int xLevel(short pDir, int pOffset) {
    int vCur = fCurrent.size() - 1;
    return Math.max(0, Math.min(vCur, pDir == DIR_DOWN ? pOffset : vCur - pOffset));
  }

  protected boolean xDepthOk(int pLevel, int pDepth, short pDepthFrom) {
    return pLevel <= (pDepthFrom == FROM_CURRENT ? fCurrent.size() - 1 : 0) + pDepth;
  }

  /** Le niveau borné par le premier ancêtre du courant d'un type d'arrêt : le sien si include, sinon décalé de pShift. */
  protected int xStopLevel(Map<String, Boolean> pStops, int pDefault, int pShift) {
    for (int i = fCurrent.size() - 2; i >= 0; i--) {
      Boolean vInclude = pStops.get(xCode(fCurrent.get(i)));
      if (vInclude != null) return vInclude ? i : i + pShift;
    }
    return pDefault;
  }

  /** Vrai si un agent du chemin dès pFrom est d'un type d'arrêt au-dessus du dernier, ou est le dernier sans include. */
  protected boolean xStopped(List<IAgent> pPath, int pFrom, Map<String, Boolean> pStops) {
    for (int i = pFrom; i < pPath.size(); i++) {
      Boolean vInclude = pStops.get(xCode(pPath.get(i)));
      if (vInclude != null && (i < pPath.size() - 1 || !vInclude)) return true;
    }
    return false;
  }

  protected String xCode(IAgent pAgent) {
    return pAgent.getAgtPrinc().getAgtType().getCode();
  }
}
