package com.velvevo.s.fw.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HUrl {
  /** Encode l'url (caractères hors ASCII sûrs en %XX dans le charset donné), en gardant les '/'. */
  public static String encodeUrl(String pUrl, String pCharset) {
    try {
      return URLEncoder.encode(pUrl, pCharset).replace("+", "%20").replace("%2F", "/");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
