package com.velvevo.m.co.donnee;

/**
 * Base des données.
 */
public abstract class WDonnee implements IData {
}
