// Stand-in for the host program that loads generators and data: an agent of the outline, its component type and its dialog.
package host;

import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.IAgtType;
import eu.scenari.core.dialog.IContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Agent implements IAgent {
  /** Un type de composant et ses données, par nom. */
  public static class CompType implements IAgtType, ISrcAliasResolver {
    protected final String fCode;
    protected final Map<String, IData> fData = new LinkedHashMap<>();

    public CompType(String pCode) {
      fCode = pCode;
    }

    public String getCode() {
      return fCode;
    }
  }

  public class Dialog implements IAgtDialogPage {
    protected List<IAgent> fHierarchy = new ArrayList<>();
    protected IContext fContext;

    public Agent getAgent() {
      return Agent.this;
    }

    public String getPageUrl() {
      return fPage;
    }

    public List<IAgent> getHierarchy() {
      return fHierarchy;
    }

    public void setHierarchy(List<IAgent> pHierarchy) {
      fHierarchy = pHierarchy;
    }

    public IContext getContext() {
      return fContext;
    }

    public void setContext(IContext pContext) {
      fContext = pContext;
    }

    @Override
    public String toString() {
      return "'" + fTitle + "'";
    }
  }

  protected final CompType fType;
  /** Url de la page, null : pas de page. */
  protected final String fPage;
  protected final String fTitle;
  protected final List<IAgent> fChildren = new ArrayList<>();
  /** Ressources à exporter, en paramètres de copyXxxPath2DestUri. */
  protected final List<String> fRes = new ArrayList<>();

  public Agent(CompType pType, String pPage, String pTitle) {
    fType = pType;
    fPage = pPage;
    fTitle = pTitle;
  }

  public IAgent getAgtPrinc() {
    return this;
  }

  public CompType getAgtType() {
    return fType;
  }

  public Dialog newDialog() {
    return new Dialog();
  }

  public List<IAgent> getChildren() {
    return fChildren;
  }
}
