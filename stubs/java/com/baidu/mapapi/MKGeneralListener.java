package com.baidu.mapapi;

/** Stand-in for the map SDK's listener of its engine's state; the stand-in engine reports nothing. */
public interface MKGeneralListener {
}
