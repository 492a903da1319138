package com.obvera.cxtx.oned;

/**
 * The UPC/EAN guard pattern (bar, space, bar) that starts and ends every code; zxing core keeps
 * its copy package-private.
 */
final class UPCEANReader {

  /**
   * Widths in modules: a one-module bar, space and bar.
   */
  static final int[] START_END_PATTERN = {1, 1, 1};

}
