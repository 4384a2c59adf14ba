package com.velvevo.src.feature.paths;

/**
 * Résolveur d'alias des chemins sources (porté par les types de composants).
 */
public interface ISrcAliasResolver {
}
