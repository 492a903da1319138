package com.obvera.cxtx.oned;

/**
 * Base of the one-dimensional writers here, taking the margin left on each side of the code.
 * zxing core's OneDimensionalCodeWriter has no constructor taking it.
 */
public abstract class OneDimensionalCodeWriter {

  private final int sidesMargin;

  /**
   * The margin is fixed at construction and cannot change afterwards.
   */
  protected OneDimensionalCodeWriter(int sidesMargin) {
    this.sidesMargin = sidesMargin;
  }

}
