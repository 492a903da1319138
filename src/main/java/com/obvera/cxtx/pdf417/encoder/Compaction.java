package com.obvera.cxtx.pdf417.encoder;

/**
 * Enumeration representing the possible compaction types.
 */
public enum Compaction {

  /**
   * Automatic mode chooses the best compaction.
   */
  AUTO,

  /**
   * Text Encoding Mode.
   */
  TEXT,

  /**
   * Byte Encoding Mode.
   */
  BYTE,

  /**
   * Numeric EncodingMode.
   */
  NUMERIC

}
