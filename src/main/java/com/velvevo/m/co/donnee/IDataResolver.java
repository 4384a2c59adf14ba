package com.velvevo.m.co.donnee;

/**
 * Résout les références d'une définition de donnée.
 */
public interface IDataResolver {
}
