package com.baidu.mapapi;

/** Stand-in for the map SDK's MKSuggestionResult (only named as a parameter; the stand-in never answers with one). */
public class MKSuggestionResult {
}
