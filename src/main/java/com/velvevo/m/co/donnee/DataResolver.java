package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.ISrcNodeResolver;

/**
 * Résolveur de donnée sur un résolveur de noeuds sources.
 */
public class DataResolver implements IDataResolver {
  protected final ISrcNodeResolver fSrcNodeResolver;

  public DataResolver(ISrcNodeResolver pSrcNodeResolver) {
    fSrcNodeResolver = pSrcNodeResolver;
  }
}
