/*
 * Signals that the generation destination is locked; initGenerateByDiff declares it.
 */
package com.velvevo.m.ge.generator.base;

import eu.scenari.commons.util.lang.ScException;

/**
 * La destination est verrouillée.
 */
public class DestLockException extends ScException {
  public DestLockException(String pMsg) {
    super(pMsg);
  }
}
