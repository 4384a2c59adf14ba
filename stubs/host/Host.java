// Stand-in for the host program that loads generators and data: reads an outline file, gives the generation its
// context and renders each page as a small HTML page. Its main is the program's start.
package host;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.donnee.WDonneeNavOutline;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.ant.AntGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcNodeFile;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.scenari.commons.log.LogMgr;
import eu.scenari.commons.util.xml.FragmentSaxHandlerBase;
import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.ICtxAdapterAgtProvider;
import eu.scenari.core.dialog.IContext;
import eu.scenari.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Host implements IContext, ICtxAdapterAgtProvider, ITemplatePage {
  protected final Agent fRoot;
  protected final IGenerator fGenerator;

  public Host(Agent pRoot, IGenerator pGenerator) {
    fRoot = pRoot;
    fGenerator = pGenerator;
  }

  /** Lit le plan : types de composants (et leurs données), puis les agents imbriqués. */
  protected static class OutlineHandler extends FragmentSaxHandlerBase {
    protected final ISrcNode fOutline;
    protected final Map<String, Agent.CompType> fTypes = new HashMap<>();
    protected final ArrayDeque<Agent> fAgents = new ArrayDeque<>();
    protected Agent.CompType fType;
    protected Agent fRoot;
    protected StringBuilder fText;

    protected OutlineHandler(ISrcNode pOutline) {
      fOutline = pOutline;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      if (pLocalName.equals("compType")) {
        fType = new Agent.CompType(pAtts.getValue("code"));
        fTypes.put(fType.getCode(), fType);
      }
      else if (pLocalName.equals("data")) {
        WDonneeNavOutline vData = new WDonneeNavOutline();
        fType.fData.put(pAtts.getValue("name"), vData);
        String vRef = pAtts.getValue("ref");
        if (vRef != null) vData.wSetValueParRef(fType, SrcFeaturePaths.findNodeByPath(fOutline, "../" + vRef, false));
        else vData.wSetValueParSaxHandler(fType, this, new DataResolver(SrcFeaturePaths.newSrcNodeResolver(fOutline, fType)));
      }
      else if (pLocalName.equals("agent")) {
        Agent vAgent = new Agent(fTypes.get(pAtts.getValue("type")), pAtts.getValue("page"), pAtts.getValue("title"));
        if (fAgents.isEmpty()) fRoot = vAgent;
        else fAgents.peek().fChildren.add(vAgent);
        fAgents.push(vAgent);
      }
      else if (pLocalName.equals("res")) {
        fText = new StringBuilder();
      }
      return true;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      if (fText != null) fText.append(pCh, pStart, pLength);
    }

    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) {
      if (pLocalName.equals("agent")) {
        fAgents.pop();
      }
      else if (pLocalName.equals("res")) {
        fAgents.peek().fRes.add(fText.toString().trim());
        fText = null;
      }
    }
  }

  public static Agent readOutline(File pFile) throws Exception {
    ISrcNode vOutline = new SrcNodeFile(pFile.getAbsoluteFile().getParentFile()).findNodeChild(pFile.getName());
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try (InputStream vIn = vOutline.newInputStream(true)) {
      OutlineHandler vHandler = new OutlineHandler(vOutline);
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn));
      return vHandler.fRoot;
    }
    finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /** Le générateur de la publication pPub vers pDest ; pProps : key=value. */
  public static AntGenerator newGenerator(File pPub, File pDest, String... pProps) {
    AntGenerator vGenerator = new AntGenerator();
    vGenerator.setPubRoot(new SrcNodeFile(pPub));
    vGenerator.setDestRoot(new SrcNodeFile(pDest));
    for (String vProp : pProps) vGenerator.setProperty(vProp.substring(0, vProp.indexOf('=')), vProp.substring(vProp.indexOf('=') + 1));
    return vGenerator;
  }

  /** main(plan, dossier de publication, dossier de destination, key=value...) : génère, puis écrit les traces et le résultat. */
  public static void main(String[] pArgs) {
    AntGenerator vGenerator = newGenerator(new File(pArgs[1]), new File(pArgs[2]), Arrays.copyOfRange(pArgs, 3, pArgs.length));
    try {
      vGenerator.generate(new Host(readOutline(new File(pArgs[0])), vGenerator));
      vGenerator.getTraces().forEach(System.out::println);
      System.out.println("Résultat : " + vGenerator.getResultat());
    }
    catch (Exception e) {
      vGenerator.addTrace(LogMgr.getMessage(e));
      vGenerator.getTraces().forEach(System.out::println);
      System.exit(1);
    }
  }

  public Object getAdapted(Class<?> pClass) {
    return pClass.isInstance(this) ? this : pClass.isInstance(fGenerator) ? fGenerator : null;
  }

  public IAgent getAgtPrincByRef(String pRef, IContext pContext) {
    return AGTPRINCREF_ROOTGEN.equals(pRef) ? fRoot : null;
  }

  /** Une page : son titre, un lien vers chaque page enfant, chaque donnée de son type, chaque ressource exportée. */
  public void writePage(IAgtDialogPage pDialog, IGenerator pGenerator, Writer pWriter) throws Exception {
    Agent vAgent = (Agent) pDialog.getAgent();
    pWriter.write("<html><head><meta charset=\"UTF-8\"><title>" + vAgent.fTitle + "</title></head><body>\n<h1>" + vAgent.fTitle + "</h1>\n<ul>\n");
    xWriteChildren(pDialog, pDialog.getHierarchy(), vAgent, pGenerator, pWriter);
    pWriter.write("</ul>\n");
    for (Map.Entry<String, IData> vData : vAgent.fType.fData.entrySet()) {
      pWriter.write("<p>" + vData.getKey() + " : <a class=\"" + vData.getKey() + "\" href=\"" + vData.getValue().getString(pDialog, vAgent, null) + "\">" + vData.getKey() + "</a></p>\n");
    }
    for (String vRes : vAgent.fRes) {
      String vDestUri = pGenerator.copyXxxPath2DestUri(vRes, pDialog, vAgent);
      if (!vDestUri.isEmpty()) pWriter.write("<p><a class=\"res\" href=\"" + pGenerator.resolveDestUri2DestUrl(vDestUri) + "\">" + vDestUri + "</a></p>\n");
    }
    pWriter.write("</body></html>\n");
  }

  /** Les enfants sans page sont traversés : leurs enfants prennent leur place. */
  protected void xWriteChildren(IAgtDialogPage pDialog, List<IAgent> pHierarchy, IAgent pAgent, IGenerator pGenerator, Writer pWriter) throws Exception {
    List<IAgent> vHierarchy = new ArrayList<>(pHierarchy);
    vHierarchy.add(pAgent);
    for (IAgent vChild : pAgent.getChildren()) {
      Agent.Dialog vDialog = (Agent.Dialog) vChild.newDialog();
      vDialog.setHierarchy(vHierarchy);
      vDialog.setContext(pDialog.getContext());
      if (vDialog.getPageUrl() == null) {
        xWriteChildren(pDialog, vHierarchy, vChild, pGenerator, pWriter);
      }
      else {
        String vUrl = pGenerator.resolveDestUri2DestUrl(pGenerator.createPage(vDialog, this).getDestUri());
        pWriter.write("<li><a href=\"" + vUrl + "\">" + ((Agent) vChild).fTitle + "</a></li>\n");
      }
    }
  }
}
