package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import org.xml.sax.EntityResolver;

/**
 * Résout les entités d'un document XML source relativement à son noeud.
 */
public interface ISrcNodeResolver extends EntityResolver {
  ISrcNode getSrcNode();
}
