/*
 * Runs AntGenerator against the files in example/pub, or against a build.xml written on the spot,
 * with a fresh temporary destination for each test. The tests check the pages and links written,
 * the result path, the traces collected from Ant, resource copies driven by "key=value;..." specs,
 * and how destination uris turn into urls under different properties.
 */
package com.velvevo.m.ge.generator.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Agent;
import host.Host;

public class AntGeneratorTest {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();

  static String read(File pFile) throws Exception {
    return Files.readString(pFile.toPath());
  }

  /** Génère le plan d'exemple depuis pPub. */
  AntGenerator generate(File pPub, File pDest, String... pProps) throws Exception {
    AntGenerator vGenerator = Host.newGenerator(pPub, pDest, pProps);
    // The outline is read from example/outline.xml, and the Host serves both as outline and as
    // generation context.
    vGenerator.generate(new Host(Host.readOutline(new File("example/outline.xml")), vGenerator));
    return vGenerator;
  }

  @Test
  public void generatesTheExampleSite() throws Exception {
    File vDest = fTmp.newFolder("site");
    AntGenerator vGenerator = generate(new File("example/pub"), vDest, "destination.url=relative");
    assertEquals("index.html", vGenerator.getResultat());
    assertTrue(read(new File(vDest, "index.html")).contains("<a href=\"guide/index.html\">Guide</a>"));
    assertTrue(read(new File(vDest, "guide/index.html")).contains("<a href=\"installer.html\">Installer</a>"));
    assertTrue(new File(vDest, "guide/configurer.html").isFile());
    assertTrue(read(new File(vDest, "notes.html")).contains("Notes de version"));
    assertTrue(new File(vDest, "img/logo.svg").isFile());
    assertTrue(vGenerator.getTraces().contains("Info:      [echo] Publication vers " + vDest.getAbsolutePath()));
  }

  @Test
  public void writesNavOutlineLinksInPages() throws Exception {
    File vDest = fTmp.newFolder("site");
    generate(new File("example/pub"), vDest, "destination.url=relative");
    String vPage = read(new File(vDest, "guide/configurer.html"));
    assertTrue(vPage.contains("class=\"precedent\" href=\"installer.html\""));
    // The next link points one level up, to an index page whose name carries a four-letter suffix,
    // which is how mutable destinations get unique names.
    assertTrue(vPage.matches("(?s).*class=\"suivant\" href=\"\\.\\./index_[a-z]{4}\\.html\".*"));
  }

  @Test
  public void aFailingTargetFailsTheGeneration() throws Exception {
    File vPub = fTmp.newFolder("pub");
    Files.writeString(new File(vPub, "build.xml").toPath(), "<project default='t'><target name='t'><fail message='cible en echec'/></target></project>");
    AntGenerator vGenerator = Host.newGenerator(vPub, fTmp.newFolder("dest"));
    try {
      vGenerator.generate(new Host(Host.readOutline(new File("example/outline.xml")), vGenerator));
      fail();
    }
    catch (Exception e) {
      // The message of the Ant fail task must come through in the exception raised by generate.
      assertTrue(e.getMessage(), e.getMessage().contains("cible en echec"));
    }
    // The first trace is the Ant failure, at Error level.
    assertTrue(vGenerator.getTraces().get(0), vGenerator.getTraces().get(0).startsWith("Error: \nBUILD FAILED"));
  }

  @Test
  public void copyXxxPath2DestUri() throws Exception {
    File vDest = fTmp.newFolder("d");
    AntGenerator vGen = Host.newGenerator(new File("example/pub"), vDest);
    // A dst copy returns the destination uri from the root.
    assertEquals("/res/logo.svg", vGen.copyXxxPath2DestUri("src=img/logo.svg;dst=res/logo.svg", null, null));
    new File(vDest, "res/logo.svg").delete();
    // The uri is already claimed by the first copy, so a second dst to it returns the same uri but
    // writes nothing, even though the file was deleted; overidedst, on the next call, does write
    // it.
    assertEquals("/res/logo.svg", vGen.copyXxxPath2DestUri("src=notes.xml;dst=res/logo.svg", null, null));
    assertFalse(new File(vDest, "res/logo.svg").exists());
    assertEquals("/res/logo.svg", vGen.copyXxxPath2DestUri("src=notes.xml;overidedst=res/logo.svg", null, null));
    assertTrue(read(new File(vDest, "res/logo.svg")).contains("<notes"));
    // mutabledst adds a four-letter suffix before the extension.
    assertTrue(vGen.copyXxxPath2DestUri("src=img/logo.svg;mutabledst=res/logo.svg", null, null).matches("/res/logo_[a-z]{4}\\.svg"));
    assertEquals("", vGen.copyXxxPath2DestUri("src=absent.png;dst=res/absent.png", null, null));
    // A missing source file gives "" without a trace, unlike the malformed specs below.
    assertTrue(vGen.getTraces().isEmpty());
    assertEquals("", vGen.copyXxxPath2DestUri("src=img/logo.svg", null, null));
    assertEquals("", vGen.copyXxxPath2DestUri("dst=res/x", null, null));
    assertEquals("", vGen.copyXxxPath2DestUri("src=notes.xml;dst=x.html;transform=inconnu;logLevel=Error", null, null));
    // Missing src, missing dst and an unknown transform each give "" and leave one trace: two
    // Warnings, then an Error, as logLevel=Error asks.
    assertEquals(3, vGen.getTraces().size());
    assertTrue(vGen.getTraces().get(0).startsWith("Warning: ") && vGen.getTraces().get(1).startsWith("Warning: "));
    assertTrue(vGen.getTraces().get(2).startsWith("Error: "));
  }

  @Test
  public void copyFoldersTransformsAndUnzips() throws Exception {
    File vDest = fTmp.newFolder("d");
    AntGenerator vGen = Host.newGenerator(new File("example/pub"), vDest);
    // A folder copy returns the folder's uri, "/theme"; overidedst then writes theme2 into the
    // same folder.
    assertEquals("/theme", vGen.copyXxxPath2DestUri("src=theme;dst=theme;copy=res", null, null));
    vGen.copyXxxPath2DestUri("src=theme2;overidedst=theme", null, null);
    assertTrue(read(new File(vDest, "theme/style.css")).contains("teal"));
    assertTrue(new File(vDest, "theme/print.css").isFile());
    vGen.copyXxxPath2DestUri("src=notes.xml;dst=n.html;transform=xsl&xsl=/style.xsl", null, null);
    // Whether the source is given as a node or not, the xsl transform gives the same heading.
    vGen.copyXxxPath2DestUri("src=notes.xml;dst=m.html;asNode:transform=xsl&xsl=/style.xsl", null, null);
    assertTrue(read(new File(vDest, "n.html")).contains("<h1>Notes de version</h1>"));
    assertTrue(read(new File(vDest, "m.html")).contains("<h1>Notes de version</h1>"));
    vGen.copyXxxPath2DestUri("src=pack.zip;dst=pack;unzip=true", null, null);
    assertTrue(new File(vDest, "pack/lisezmoi.txt").isFile());
  }

  @Test
  public void pagesAndUrls() throws Exception {
    File vDest = fTmp.newFolder("d");
    // index.html exists in the destination before the mutable page below is created.
    new File(vDest, "index.html").createNewFile();
    AntGenerator vGen = Host.newGenerator(new File("example/pub"), vDest, "destination.url.format=url");
    Agent.CompType vType = new Agent.CompType("p");
    Agent.Dialog vDialog = new Agent(vType, "a.html", "A").newDialog();
    // Asking twice for the same dialog returns the same page object.
    assertSame(vGen.createPage(vDialog, null), vGen.createPage(vDialog, null));
    assertTrue(vGen.createPage(new Agent(vType, "mutabledst:index.html", "B").newDialog(), null).getDestUri().matches("/index_[a-z]{4}\\.html"));
    vGen.initDestination();
    // The url format encodes in UTF-8 and keeps the slashes: "é" gives %C3%A9 and a space gives
    // %20.
    assertEquals("/a/%C3%A9t%C3%A9%201.html", vGen.resolveDestUri2DestUrl("/a/été 1.html"));
    vGen.setProperty("destination.url.format", "urlLatin");
    vGen.initDestination();
    // urlLatin encodes "é" as the single byte %E9.
    assertEquals("/a/%E9t%E9%201.html", vGen.resolveDestUri2DestUrl("/a/été 1.html"));
    vGen.setProperty("destination.url.format", "file");
    vGen.setProperty("destination.url", "relative");
    vGen.initDestination();
    vGen.getCurrentContext().fCurrentDestUri = "/b/p.html";
    // The file format with relative urls leaves the name unencoded and resolves against the
    // current page: from /b/p.html, "/a/été 1.html" becomes "../a/été 1.html".
    assertEquals("../a/été 1.html", vGen.resolveDestUri2DestUrl("/a/été 1.html"));
  }

  @Test
  public void purgeOfTheDestination() throws Exception {
    File vDest = fTmp.newFolder("site");
    File vOld = new File(vDest, "ancien.txt");
    vOld.createNewFile();
    // With destination.purge=no the existing file is kept; the second run, with default
    // properties, removes it.
    AntGenerator vGen = generate(new File("example/pub"), vDest, "destination.purge=no");
    assertTrue(vOld.exists());
    generate(new File("example/pub"), vDest);
    assertFalse(vOld.exists());
    vGen.wDeleteDynamicFiles(null);
    // wDeleteDynamicFiles(null) leaves the destination folder empty.
    assertEquals(0, vDest.list().length);
  }

  @Test
  public void antMessagesReachTheTraces() throws Exception {
    File vPub = fTmp.newFolder("pub");
    Files.writeString(new File(vPub, "build.xml").toPath(), "<project default='t'><target name='t'><echo>salut</echo><echo level='error'>oups</echo></target></project>");
    AntGenerator vGen = generate(vPub, fTmp.newFolder("dest"));
    // Each Ant message becomes a trace prefixed by its level, Info for a plain echo and Error for
    // level='error', followed by the build outcome.
    assertEquals("Info:      [echo] salut", vGen.getTraces().get(0));
    assertEquals("Error:      [echo] oups", vGen.getTraces().get(1));
    assertEquals("Info: \nBUILD SUCCESSFUL", vGen.getTraces().get(2));
  }
}
