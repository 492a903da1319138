package com.baidu.mapapi;

/** Stand-in for the map SDK's route end: a point. */
public class MKPlanNode {
	public GeoPoint pt;
}
