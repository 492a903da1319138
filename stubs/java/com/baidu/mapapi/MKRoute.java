package com.baidu.mapapi;

/** Stand-in for the map SDK's route: with no road data, the straight way from start to end. */
public class MKRoute {
	private final GeoPoint mStart;
	private final GeoPoint mEnd;

	MKRoute(GeoPoint start, GeoPoint end) {
		mStart = start;
		mEnd = end;
	}

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}
}
