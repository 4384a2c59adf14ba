package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.ge.generator.IGenerator;

import eu.scenari.commons.log.ILogMsg;
import eu.scenari.gen.IGen;

/**
 * Le logger utilisé par le générateur etant.<br/>
 * Route les messages à un gen
 * 
 *
 */
public class AntLogger extends AntLoggerBase {
  protected IGen fGenerator;

  public AntLogger(IGenerator pGenerator) {
    fGenerator = pGenerator;
    setMessageOutputLevel(org.apache.tools.ant.Project.MSG_WARN);
  }

  @Override
  public void addTrace(String pMsg, ILogMsg.LogType pLogType) {
    fGenerator.addTrace(pMsg, pLogType);
  }

}
