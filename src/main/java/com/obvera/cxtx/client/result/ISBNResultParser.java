/*
 * Accepts an EAN-13 barcode result as an ISBN only when its text is 13 characters long and starts
 * with 978 or 979; anything else returns null.
 */
package com.obvera.cxtx.client.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public final class ISBNResultParser extends ResultParser {

  @Override
  public ISBNParsedResult parse(Result result) {
    BarcodeFormat format = result.getBarcodeFormat();
    if (format != BarcodeFormat.EAN_13) {
      return null;
    }
    String rawText = result.getText();
    if (rawText.length() != 13) {
      return null;
    }
    // Example: "9780306406157" passes. Only the prefix and the length are checked, not the check
    // digit.
    if (!rawText.startsWith("978") && !rawText.startsWith("979")) {
      return null;
    }
    return new ISBNParsedResult(rawText);
  }

}
