package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.ant.BuildPageTask;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.m.ge.generator.base.DestLockException;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.m.ge.generator.base.Page;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.scenari.commons.log.ILogMsg;
import eu.scenari.commons.log.LogMgr;
import eu.scenari.commons.stream.bytes.IByteStream;
import eu.scenari.commons.util.lang.ScException;
import eu.scenari.commons.util.path.PathUtils;
import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.ICtxAdapterAgtProvider;
import eu.scenari.core.dialog.IContext;
import eu.scenari.core.dialog.IDialog;
import eu.scenari.src.transform.TfmParams;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Un générateur de pages se basant sur ant
 * 
 */
public class AntGenerator extends GeneratorStatic {
  /**
   * Propriété indiquant le format des urls des pages.
   * <ul>
   * <li><b>relative</b> : les urls seront relatives au répertoire courant.</li>
   * <li><b>absoluteUri</b> : les urls seront enregistrées sous la forme d'un uri absolu</li>
   * </ul>
   */
  public static final String KEYPROPERTY_DESTURLMODE = "destination.url";
  /**
   * Valeur pour la propriété KEYPROPERTY_DESTURLMODE : relative
   */
  public static final String DESTURLMODE_RELATIVE = "relative";
  /**
   * Valeur pour la propriété KEYPROPERTY_DESTURLMODE : absoluteUri
   */
  public static final String DESTURLMODE_ABSURI = "absoluteUri";
  /**
   * Propriété indiquant l'encodage à utiliser (dans les urls).
   * <ul>
   * <li><b>url</b> : UTF-8</li>
   * <li><b>urlLatin</b> : ISO-8859-1</li>
   * <li><b>file</b> : aucun encodage</li>
   * </ul>
   */
  public static final String KEYPROPERTY_DESTURLFORMAT = "destination.url.format";
  /**
   * Valeur pour la propriété KEYPROPERTY_DESTURLFORMAT : file
   */
  public static final String DESTURLFORMAT_FILE = "file";
  /**
   * Valeur pour la propriété KEYPROPERTY_DESTURLFORMAT : url
   */
  public static final String DESTURLFORMAT_URL = "url";
  /**
   * Valeur pour la propriété KEYPROPERTY_DESTURLFORMAT : urlLatin
   */
  public static final String DESTURLFORMAT_URLLATIN = "urlLatin";
  /**
   * Propriété indiquant si l'on souhaite purger le dossier de destination avant de générer le site. <br/>
   * La purge a lieu sauf si la valeur est "no".
   */
  public static final String KEYPROPERTY_DEST_PURGE = "destination.purge";

  /**
   * Le dialogue racine de la génération en cours.
   */
  protected IAgtDialogNavigable fRootDialog = null;

  /**
   * Map des documents déjà exportés. La clé est l'url de destination (ou les paramètres complets en mode mutabledst). La valeur associée est le destUri du document.
   */
  protected Map fResources = new HashMap();

  /**
   * Factory : créer le projet Ant auquel on ajout les classes ant propres au générateur. Renvoie le projet ant configuré.
   */
  public static Project createAntProject() {
    Project vProject = new Project();
    // Ant loads the tasks below through this class's loader.
    vProject.setCoreLoader(AntGenerator.class.getClassLoader());
    vProject.addTaskDefinition("transform", TransformTask.class);
    vProject.addTaskDefinition("resultat", ResultatTask.class);
    vProject.addTaskDefinition("buildPage", BuildPageTask.class);
    return vProject;
  }

  public AntGenerator() {
    // No encoding until initDestination reads KEYPROPERTY_DESTURLFORMAT.
    fUrlEncoding = null;
  }

  /**
   * {@link AntGenerator#KEYPROPERTY_DESTURLFORMAT}
   */
  @Override
  public boolean initDestination() {
    if (super.initDestination()) {
      // On calcul l'encodage à utilisé dans les url
      String vPropFormat = (String) getProperty(KEYPROPERTY_DESTURLFORMAT);
      if (vPropFormat != null) {
        // Any other value, or no value, leaves urls unencoded.
        if (vPropFormat.equals(DESTURLFORMAT_URL))
          fUrlEncoding = "UTF-8";
        else if (vPropFormat.equals(DESTURLFORMAT_URLLATIN))
          fUrlEncoding = "ISO-8859-1";
        else
          fUrlEncoding = null;
      }
      else
        fUrlEncoding = null;
      return true;
    }
    return false;
  }

  @Override
  protected void wResetAfterGenerate() {
    fRootDialog = null;
    // Without this, the next generation would return uris cached from the previous one.
    fResources.clear();
    super.wResetAfterGenerate();
  }

  /**
   * {@link AntGenerator#KEYPROPERTY_DESTURLMODE}
   */
  @Override
  public String resolveDestUri2DestUrl(String pDestUri) {
    String vProp = (String) getProperty(KEYPROPERTY_DESTURLMODE);
    // Any value other than "relative", or no value, gives the absolute destination uri.
    if (vProp != null && vProp.equals(DESTURLMODE_RELATIVE)) {
      return buildRelativeUrl(getCurrentContext().fCurrentDestUri, pDestUri, fUrlEncoding);
    }
    else {
      return fUrlEncoding != null ? HUrl.encodeUrl(pDestUri, fUrlEncoding) : pDestUri;
    }
  }

  /**
   * {@link AntGenerator#KEYPROPERTY_DEST_PURGE}
   */
  @Override
  protected void initGenerateByDiff(IContext pContext) throws Exception, IOException, DestLockException {
    fModeGenerateByDiff = false;
    String vPurge = (String) getProperty(KEYPROPERTY_DEST_PURGE);
    // This generator never works by diff. The destination is purged unless the property is exactly
    // "no".
    if (vPurge == null || !vPurge.equals("no")) {
      wResetDestination(pContext);
    }
  }

  /**
   * {@link AntGenerator#KEYPROPERTY_DEST_PURGE}
   */
  @Override
  public void wDeleteDynamicFiles(IContext pContext) throws Exception {
    wResetDestination(pContext);
  }

  /**
   * Les paramètres possibles sont les suivants: - src : uri logique ou srcUri de la ressource à exporter. - dst : srcUri relative du fichier d'arrivé. Si ce n'est pas possible une erreur est
   * envoyé. - overidedst (optionnelle, par défaut : faux) : ignore une destination déjà exportée. - mutabledst (optionnelle, par défaut : faux) : en cas de collision, ajoute un suffixe
   * aléatoire à la ressource. - unzip (optionnelle, par défaut : faux) : décompresse le fichier vers la ressource "dst" (qui n'est alors pas un zip). - transform (optionnelle) : transforme le
   * flux source pour générer le document "dst". La chaine spécifié est une query parse vers TfmParam. - asNode:transform (optionnelle) : transforme le noeud source avant la copie ou la
   * transformation. La chaine spécifié est une query parse vers TfmParam. - logLevel (optionnelle, défaut=Warning) : un ILogMsg.LogType indiquant le niveau du log si le copyXxxPath2DestUri
   * échoue.
   * 
   */
  @Override
  public String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception {
    if (pUrlLogique == null)
      return ""; // Pas de paramètres
    ILogMsg.LogType vLogType = ILogMsg.LogType.Warning;
    try {

      String vUrlSrc = null;
      ISrcNode vSrc = null;
      String vUrlDst = null;
      ISrcNode vDst = null;
      String vDestUri = null;

      // Extraction des paramètres
      // dst
      int vIdx = pUrlLogique.indexOf("dst=");
      if (vIdx < 0) { throw new ScException("Les paramètres pour l'export d'une ressource ne spécifie pas de 'dst' : " + pUrlLogique); }
      int vIdx2 = pUrlLogique.indexOf(';', vIdx);
      // Example: "src=a.png;dst=img/a.png" gives "img/a.png". Without a following ';' the value
      // runs to the end.
      vUrlDst = vIdx2 > 0 ? pUrlLogique.substring(vIdx + 4, vIdx2) : pUrlLogique.substring(vIdx + 4);
      // mutabledst et overidedst
      boolean vIsMutableDst = pUrlLogique.lastIndexOf("mutabledst=", vIdx + 4) >= 0;
      boolean vIsOverideDst = pUrlLogique.lastIndexOf("overidedst=", vIdx + 4) >= 0;
      // logLevel
      vIdx = pUrlLogique.indexOf(";logLevel=");
      if (vIdx > 0) {
        vIdx2 = pUrlLogique.indexOf(';', vIdx + 1);
        String vLogTypeStr = vIdx2 > 0 ? pUrlLogique.substring(vIdx + 10, vIdx2) : pUrlLogique.substring(vIdx + 10);
        // An unknown name makes valueOf throw. That is caught below and logged at Warning, because
        // vLogType is not yet changed.
        vLogType = ILogMsg.LogType.valueOf(vLogTypeStr);
      }
      // Clé du cache des ressources
      String vKey;
      if (vIsMutableDst) {
        vDestUri = (String) fResources.get(pUrlLogique);
        vKey = pUrlLogique;
      }
      else {
        vDestUri = vIsOverideDst ? null : (String) fResources.get(vUrlDst);
        vKey = vUrlDst;
      }
      // Without mutabledst the cache is keyed by dst, so two sources aimed at the same dst keep
      // the first one unless overidedst is set.
      if (vDestUri != null) return vDestUri; // Déjà faite

      // Extraction des paramètres
      // src
      vIdx = pUrlLogique.indexOf("src=");
      if (vIdx < 0) { throw new ScException("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : " + pUrlLogique); }
      vIdx2 = pUrlLogique.indexOf(';', vIdx);
      vUrlSrc = vIdx2 > 0 ? pUrlLogique.substring(vIdx + 4, vIdx2) : pUrlLogique.substring(vIdx + 4);

      // La resource source
      IXxxUri vXxxUri = resolveXxxPath(vUrlSrc, pDialog, pOwner);
      vSrc = getSourceFromXxxUri(vXxxUri, pDialog);
      int vStatusSrc = vSrc.getContentStatus();
      // A missing source returns "" and is not cached, so a later call tries again.
      if (vStatusSrc <= -1)
        return ""; // La resource src n'existe pas

      // La resource destination
      vDst = SrcFeaturePaths.findNodeByPath(fDestRoot, vUrlDst, false);
      int vStatusDst = vDst.getContentStatus();

      // Le dst est muable : on cherche un nom libre (statut -1)
      if (vIsMutableDst && vStatusDst != -1) {
        String vName = vDst.getContentName();
        String vExt = "";
        // The search starts at index 1 so a leading dot is not taken as an extension. The
        // extension runs from the first later dot: "a.tar.gz" gives name "a" and ext ".tar.gz",
        // and the result is "a_<id>.tar.gz".
        int vInsertPoint = vName.indexOf('.', 1);
        if (vInsertPoint > 0) {
          vExt = vName.substring(vInsertPoint);
          vName = vName.substring(0, vInsertPoint);
        }
        do {
          // Random names are drawn until one has status -1 (absent). Each try resolves a sibling
          // of the previous node, so all tries stay in the same folder.
          String vId = encodeId((int) (Math.random() * 456975));
          vDst = SrcFeaturePaths.findNodeByPath(vDst, "../" + vName + "_" + vId + vExt, false);
          vStatusDst = vDst.getContentStatus();
        } while (vStatusDst != -1);
      }

      // Est-ce que la source doit être éventuellement transformée ?
      fResources.put(vKey, vDst.getSrcUri());
      vIdx = pUrlLogique.indexOf(";asNode:transform=");
      if (vIdx > 0) {
        // ";asNode:" is 8 characters, so the query string starts at "transform=" and runs to the
        // end of pUrlLogique, including any later parameters.
        TfmParams vTransform = TfmParams.newTfmParamsByQueryString(pUrlLogique.substring(vIdx + 8), null);
        vSrc = SrcFeatureTransform.transformAsNode(vSrc, vTransform, false);
        vStatusSrc = vSrc.getContentStatus();
      }
      // Si oui on génère la destination sinon on propage la source
      vIdx = pUrlLogique.indexOf(";transform=");
      if (vIdx < 0) {
        // Statut 2 : dossier
        if (vStatusSrc == 2 && pUrlLogique.indexOf(";copy=res") > 0) {
          vSrc = vSrc.findNodeChild(vSrc.getContentName());
          vStatusSrc = vSrc.getContentStatus();
        }
        try {
          // When both sides are folders they are merged, not replaced.
          if (vStatusSrc == 2 && vStatusDst == 2) {
            xOverideFolder(vSrc, vDst);
          }
          else {
            SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
          }
        }
        catch (Exception e) {
          LogMgr.addMessage(e, "Echec à la copie de la ressource '" + pUrlLogique + "' d'Url '" + vUrlSrc + "' dans " + pDialog, ILogMsg.LogType.Warning);
          addTrace(LogMgr.getMessage(e));
          try {
            // A partial destination is removed and errors from the removal are ignored. The method
            // still goes on and returns the dst uri.
            xRemoveDst(vDst);
          }
          catch (Exception e2) {
          }

        }
      }
      else {
        // Dropping the ';' leaves "transform=..." up to the end of the string as the query for
        // TfmParams.
        TfmParams vTransform = TfmParams.newTfmParamsByQueryString(pUrlLogique.substring(vIdx + 1), null);
        IByteStream vStream = SrcFeatureTransform.transformContent(vSrc, vTransform);
        try {
          OutputStream vOutputStream = vDst.newOutputStream(false);
          try {
            vStream.writeIn(vOutputStream);
          }
          finally {
            if (vOutputStream != null) vOutputStream.close();
          }
        }
        finally {
          if (vStream != null) vStream.closeStream();
        }
      }

      if (pUrlLogique.indexOf(";unzip=true") > 0) {
        Path vDstPath = SrcFeatureAlternateUrl.getFileAsPath(vDst);
        if (vDstPath == null) throw LogMgr.newException("Unzip failed : %s is not a fileSystem res", vDstPath);
        // The temp zip is created in the destination's own folder. REPLACE_EXISTING is needed
        // because createTempFile has already created that file.
        Path vZipPath = Files.createTempFile(vDstPath.getParent(), "", ".zip");
        Files.move(vDstPath, vZipPath, StandardCopyOption.REPLACE_EXISTING);
        PathUtils.unzip(vZipPath, vDstPath);
        Files.delete(vZipPath);
      }

      return vDst.getSrcUri();
    }
    catch (Exception e) {
      // Any failure is logged at the requested level and gives "", so callers never see an
      // exception from here.
      LogMgr.addMessage(e, "Echec à la transformation de la ressource '" + pUrlLogique + "' dans " + pDialog + ".", vLogType);
      addTrace(LogMgr.getMessage(e));
      return "";
    }
  }

  /**
   * Crée la page pour une génération.
   */
  @Override
  public IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception {
    Page vResult = findOrAddPage(pDialog, pTemplatePage);
    if (vResult.isDone())
      return vResult;
    // la page n'a pas encore été traitée
    String vPathFile = pDialog.getPageUrl();
    // The prefix is removed and a free name is looked up, so pages never overwrite an existing
    // file.
    if (vPathFile.startsWith("mutabledst:")) {
      vPathFile = vPathFile.substring("mutabledst:".length());
      vResult.setDestFile(xLookForFreeDst(SrcFeaturePaths.findNodeByPath(fDestRoot, vPathFile, false)));
    }
    else {
      vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fDestRoot, vPathFile, false));
    }

    return vResult;
  }

  /**
   * Exécute la génération à partir du contexte donné en paramètre.
   */
  @Override
  protected void xGenerate(IContext pContext) throws Exception {
    ICtxAdapterAgtProvider vAgtProvider = (ICtxAdapterAgtProvider) pContext.getAdapted(ICtxAdapterAgtProvider.class);
    IAgent vAgent = vAgtProvider.getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, pContext);
    if (vAgent == null) throw LogMgr.newException("L'agent racine de la génération est introuvable.");
    fRootDialog = (IAgtDialogNavigable) vAgent.newDialog();
    fRootDialog.setHierarchy(new ArrayList());
    fRootDialog.setContext(pContext);

    Project vProject = createAntProject();
    vProject.init();
    vProject.setBasedir(SrcFeatureAlternateUrl.getFilePath(fPubRoot));
    vProject.setUserProperty("vFolderDest", SrcFeatureAlternateUrl.getFilePath(fDestRoot));
    vProject.addReference("vDialog", fRootDialog);
    vProject.addReference("vAgent", fRootDialog.getAgent());
    Iterator vIt = getProperties();
    while (vIt.hasNext()) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      if (vEntry.getValue() != null && (vEntry.getValue() instanceof String)) {
        // User properties are set before build.xml is parsed, so they take precedence over
        // properties of the same name defined there. Non-String values are skipped.
        vProject.setUserProperty((String) vEntry.getKey(), (String) vEntry.getValue());
      }
    }

    String vPathFile = SrcFeatureAlternateUrl.getFilePath(fPubRoot.findNodeChild("build.xml"));
    try {
      ProjectHelper.getProjectHelper();
      // The listener is added before configureProject so messages from parsing build.xml also
      // reach AntLogger.
      vProject.addBuildListener(new AntLogger(this));
      ProjectHelper.configureProject(vProject, new File(vPathFile));
      vProject.executeTarget(vProject.getDefaultTarget());
      // executeTarget does not fire buildFinished itself, so it is fired here on both success and
      // failure.
      vProject.fireBuildFinished(null);

    }
    catch (BuildException e) {
      vProject.fireBuildFinished(e);
      StringBuilder vSb = new StringBuilder();
      throw LogMgr.wrapMessage(unwrapBuildException(e, vSb), vSb.toString());
    }

    // Reached only when the build succeeded.
    wTreatStackPages();
  }

  /**
   * Example: BuildException("a") caused by BuildException("b") caused by an IOException leaves
   * "a\nb" in pBuf and returns the IOException. If there is no non-Ant cause, the innermost
   * BuildException is returned.
   */
  protected Throwable unwrapBuildException(BuildException pE, StringBuilder pBuf) {
    if (pBuf.length() > 0) {
      pBuf.append("\n");
    }
    pBuf.append(pE.getMessage());
    Throwable vFrom = pE.getCause();
    if (vFrom == null) return pE;
    return (vFrom instanceof BuildException) ? unwrapBuildException((BuildException) vFrom, pBuf) : vFrom;
  }

  /**
   * Recursive merge: only entries missing in pDst are copied, and existing files are kept. A file
   * facing a folder, or a folder facing a file, is skipped.
   */
  protected void xOverideFolder(ISrcNode pSrc, ISrcNode pDst) throws Exception {
    ArrayList vList = new ArrayList();
    pSrc.listChildrenNodes(vList);

    for (int i = 0; i < vList.size(); i++) {
      ISrcNode vSrcCh = (ISrcNode) vList.get(i);
      ISrcNode vDstCh = pDst.findNodeChild(vSrcCh.getContentName());
      int vStatusDst = vDstCh.getContentStatus();

      // Statut 2 : dossier, -1 : inexistant
      if (vSrcCh.getContentStatus() == 2 && vStatusDst == 2) {
        xOverideFolder(vSrcCh, vDstCh);
      }
      else if (vStatusDst == -1) {
        SrcFeatureCopyMove.copy(vSrcCh, vDstCh, SrcFeatureCopyMove.ITEB_REPLACE);
      }
    }
  }
}
