/*
 * Holds fixed layout measurements and the theme palette. THEMES, ACCENTS and SURFACES are parallel
 * arrays, so index i gives one theme's name, accent colour and surface colour.
 */
package com.evtenia.app;

final class IOSDesign {
  static final float pageInset = 24f;
  static final float headerHeight = 44f;
  static final float buttonSize = 44f;
  static final float headerBottom = 24f;
  static final float wordRowHeight = 104f;
  static final float wordRowInset = 20f;
  static final float wordGap = 10f;
  static final float contentMaxWidth = 760f;
  static final float contentTop = 8f;
  static final float hairline = 0.5f;
  static final String[] THEMES = {"Silver","Red","Orange","Yellow","Green","Blue","Violet","Rose","Dark"};
  /**
   * The colours are opaque ARGB values; only the Dark theme pairs a light accent with a dark
   * surface.
   */
  static final int[] ACCENTS = {0xFF616670,0xFFC73B33,0xFFB2591A,0xFF876E0D,0xFF337A4F,0xFF386BB2,0xFF8C54A3,0xFFB04C78,0xFFD1D6DE}, SURFACES = {0xFFE8EBED,0xFFF7E2E0,0xFFF4E6DD,0xFFEDE9DB,0xFFE0EBE5,0xFFE1E9F4,0xFFEEE5F1,0xFFF3E4EB,0xFF212121};
}
