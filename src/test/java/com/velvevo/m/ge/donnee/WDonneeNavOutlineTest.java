/*
 * Builds the outline described below and checks, case by case, the page that a navigation
 * definition finds from a given agent. Each case writes the definition to a temporary file, gives
 * it to a WDonneeNavOutline, and opens a dialog on the starting agent whose hierarchy is its
 * ancestors, root first, with the Host as context. The page found is reduced to the agent's name;
 * "" means no page was found.
 */
package com.velvevo.m.ge.donnee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.velvevo.src.SrcNodeFile;

import eu.scenari.core.agt.IAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Agent;
import host.Host;

/**
 * Plan : r(s) [a(s) [a1, a2 sans page [a21]], b(s) [b1, b2(s) [b21]]] ; les autres agents sont de type p.
 */
public class WDonneeNavOutlineTest {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  /**
   * The two component types: s for the agents marked (s) in the outline, p for all the others.
   */
  final Agent.CompType fS = new Agent.CompType("s"), fP = new Agent.CompType("p");
  final Map<String, Agent> fAgents = new HashMap<>();
  Agent fRoot;
  Host fHost;

  Agent tree(String pSpec, Agent... pChildren) {
    String[] vSpec = pSpec.split(" ");
    // A spec is "name type", with an optional third word that makes the page url null. For
    // example, "a2 p -" gives a p agent with no page, while "a1 p" gets the page "a1.html".
    Agent vAgent = new Agent(vSpec[1].equals("s") ? fS : fP, vSpec.length > 2 ? null : vSpec[0] + ".html", vSpec[0]);
    vAgent.getChildren().addAll(List.of(pChildren));
    fAgents.put(vSpec[0], vAgent);
    return vAgent;
  }

  @Before
  public void setUp() throws Exception {
    // Document order: r, a, a1, a2, a21, b, b1, b2, b21.
    fRoot = tree("r s", tree("a s", tree("a1 p"), tree("a2 p -", tree("a21 p"))), tree("b s", tree("b1 p"), tree("b2 s", tree("b21 p"))));
    fHost = new Host(fRoot, Host.newGenerator(fTmp.getRoot(), fTmp.newFolder("dest")));
  }

  /**
   * Depth-first search that returns a fresh, mutable list from pFrom down to pTo, so each level
   * above can insert itself at index 0. It returns null when pTo is not under pFrom. For example,
   * path(r, a21) gives [r, a, a2, a21].
   */
  static List<IAgent> path(IAgent pFrom, IAgent pTo) {
    if (pFrom == pTo) return new ArrayList<>(List.of(pTo));
    for (IAgent vChild : pFrom.getChildren()) {
      List<IAgent> vPath = path(vChild, pTo);
      if (vPath != null) {
        vPath.add(0, pFrom);
        return vPath;
      }
    }
    return null;
  }

  /** La page trouvée par la définition pDef (lue d'un fichier) depuis l'agent pFrom, "" si aucune. */
  String nav(String pFrom, String pDef) throws Exception {
    File vFile = fTmp.newFile();
    Files.writeString(vFile.toPath(), "<navOutlineDef>" + pDef + "</navOutlineDef>");
    WDonneeNavOutline vData = new WDonneeNavOutline();
    vData.wSetValueParRef(fS, new SrcNodeFile(fTmp.getRoot()).findNodeChild(vFile.getName()));
    List<IAgent> vPath = path(fRoot, fAgents.get(pFrom));
    Agent.Dialog vDialog = fAgents.get(pFrom).newDialog();
    // The hierarchy excludes the agent itself: for a21 it is [r, a, a2].
    vDialog.setHierarchy(vPath.subList(0, vPath.size() - 1));
    vDialog.setContext(fHost);
    // Strips slashes and the suffix, so a page "a21.html" reads back as "a21", and an empty result
    // stays "".
    return vData.getString(vDialog, null, null).replace("/", "").replace(".html", "");
  }

  @Test
  public void stepsGoBothWaysPassingAgentsWithoutPage() throws Exception {
    assertEquals("a", nav("a21", "<ancestor dir='up'/>"));
    assertEquals("r", nav("a21", "<ancestor dir='up' offset='2'/>"));
    assertEquals("r", nav("a21", "<ancestor/>"));
    assertEquals("a", nav("a21", "<ancestor offset='2'/>"));
    assertEquals("a", nav("r", "<child/>"));
    assertEquals("b", nav("r", "<child dir='up'/>"));
    // a2 has no page, so a21 follows a1 as its sibling under a.
    assertEquals("a21", nav("a1", "<sibling/>"));
    assertEquals("b1", nav("b2", "<sibling dir='up'/>"));
    assertEquals("a1", nav("a", "<descendant/>"));
    assertEquals("b2", nav("b", "<descendant dir='up'/>"));
    assertEquals("a21", nav("a1", "<next/>"));
    assertEquals("a21", nav("b", "<next dir='up'/>"));
    assertEquals("b21", nav("a", "<sibling/><child dir='up'/><child/>"));
  }

  @Test
  public void compTypesAllowedOrExcluded() throws Exception {
    assertEquals("b1", nav("b", "<child dir='up'><allowCompType code='p'/></child>"));
    // Both children of r have type s, so allowing only p leaves nothing.
    assertEquals("", nav("r", "<child><allowCompType code='p'/></child>"));
    assertEquals("a1", nav("r", "<next><excludeCompType code='s'/></next>"));
  }

  @Test
  public void ifNoneBlocksAreTriedInTurn() throws Exception {
    // b21 has neither a sibling nor a child, so only the second ifNone block finds a result, b2.
    assertEquals("b2", nav("b21", "<sibling/><ifNone><child/></ifNone><ifNone><ancestor dir='up'/></ifNone>"));
    assertEquals("", nav("b21", "<next/>"));
    // A non-numeric offset makes the definition fail instead of returning "".
    assertThrows(Exception.class, () -> nav("a", "<ancestor offset='x'/>"));
  }

  @Test
  public void startingPoint() throws Exception {
    assertEquals("a", nav("a21", "<scope><startingPoint dir='down' offset='1'/></scope><ancestor/>"));
    assertEquals("", nav("a1", "<scope><startingPoint dir='down' offset='1' include='n'/></scope><ancestor dir='up'/>"));
    // With the top one level above b21, at b2, the ancestor two levels up (b) lies outside the
    // scope.
    assertEquals("", nav("b21", "<scope><startingPoint dir='up' offset='1'/></scope><ancestor dir='up' offset='2'/>"));
    assertEquals("", nav("b21", "<scope><startingPoint dir='none'/></scope><ancestor dir='up'/>"));
    assertEquals("a", nav("a21", "<scope><startingPoint dir='down'><stopCompType code='s' include='y'/></startingPoint></scope><ancestor/>"));
  }

  @Test
  public void endingPointAndCurrentDescendants() throws Exception {
    // With depth 1, a1 is too deep, so the next page after a is b.
    assertEquals("b", nav("a", "<scope><endingPoint depth='1'/></scope><next/>"));
    assertEquals("b", nav("a", "<scope><endingPoint><stopCompType code='p' include='n'/></endingPoint></scope><next/>"));
    // From b, child dir='up' gives b2; its child b21 is two levels below b, deeper than the one
    // level allowed.
    assertEquals("", nav("b", "<scope><currentDesc depth='1' depthFrom='current'/></scope><child dir='up'/><child/>"));
    assertEquals("b1", nav("b", "<scope><currentDesc><stopCompType code='s' include='n'/></currentDesc></scope><child dir='up'/>"));
  }

  @Test
  public void uncles() throws Exception {
    // Without uncles, a's branch is out of scope, so two steps back from b1 go b, then r.
    assertEquals("r", nav("b1", "<scope><uncleFrom dir='none'/></scope><next dir='up'/><next dir='up'/>"));
    assertEquals("", nav("b1", "<scope><uncleTo dir='up' offset='1'/></scope><sibling/>"));
    // Uncle branches are cut after level 1, so a1 and a21 are skipped and the second step lands on
    // a.
    assertEquals("a", nav("b1", "<scope><uncleDesc depth='1'/></scope><next dir='up'/><next dir='up'/>"));
    assertEquals("r", nav("b1", "<scope><uncleDesc><stopCompType code='s' include='n'/></uncleDesc></scope><next dir='up'/><next dir='up'/>"));
    // Stopping before the nearest s ancestor of b21 (b2) removes b1's branch, so the two steps go
    // b2, then b.
    assertEquals("b", nav("b21", "<scope><uncleFrom><stopCompType code='s' include='n'/></uncleFrom></scope><next dir='up'/><next dir='up'/>"));
    assertEquals("b", nav("b21", "<scope><uncleTo><stopCompType code='s' include='n'/></uncleTo></scope><next dir='up'/><next dir='up'/>"));
    assertEquals("b1", nav("b21", "<next dir='up'/><next dir='up'/>"));
  }
}
