package com.velvevo.m.ge.generator;

/**
 * Une page générée.
 */
public interface IPage {
  String getDestUri();
}
