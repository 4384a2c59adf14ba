package com.velvevo.m.ge.generator;

/**
 * L'uri résolue d'une ressource source.
 */
public interface IXxxUri {
  String getSrcUri();
}
