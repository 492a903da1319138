package com.obvera.cxtx.client.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * An ISBN read from an EAN-13 code. zxing core keeps the constructor of its own ISBNParsedResult
 * package-private, so {@link ISBNResultParser} builds this one.
 */
public final class ISBNParsedResult extends ParsedResult {

  private final String isbn;

  /**
   * Package-private so only this package's parser builds it; the result type is always ISBN.
   */
  ISBNParsedResult(String isbn) {
    super(com.google.zxing.client.result.ParsedResultType.ISBN);
    this.isbn = isbn;
  }

  @Override
  public String getDisplayResult() {
    return isbn;
  }

}
