/*
 * Maps a Wi-Fi security type string to WEP, WPA or NO_PASSWORD, and treats null like "nopass".
 */
package com.obvera.cxtx.client.android.wifi;

enum NetworkType {

  WEP,
  WPA,
  NO_PASSWORD;

  static NetworkType forIntentValue(String networkTypeString) {
    if (networkTypeString == null) {
      return NO_PASSWORD;
    } else if ("WPA".equals(networkTypeString)) {
      return WPA;
    } else if ("WEP".equals(networkTypeString)) {
      return WEP;
    } else if ("nopass".equals(networkTypeString)) {
      return NO_PASSWORD;
    }
    // Matching is case-sensitive, so any other string, such as "wpa", throws with that string as
    // the message.
    throw new IllegalArgumentException(networkTypeString);
  }

}
