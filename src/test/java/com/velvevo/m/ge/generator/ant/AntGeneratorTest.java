package com.velvevo.m.ge.generator.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
      assertTrue(e.getMessage(), e.getMessage().contains("cible en echec"));
    }
    assertTrue(vGenerator.getTraces().get(0), vGenerator.getTraces().get(0).startsWith("Error: \nBUILD FAILED"));
  }
}
