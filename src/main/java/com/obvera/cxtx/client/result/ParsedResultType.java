/*
 * Lists the eleven kinds of content a parsed barcode result can be.
 */
package com.obvera.cxtx.client.result;

public enum ParsedResultType {
  ADDRESSBOOK,
  EMAIL_ADDRESS,
  PRODUCT,
  URI,
  TEXT,
  GEO,
  TEL,
  SMS,
  CALENDAR,
  WIFI,
  ISBN
}
