package com.baidu.mapapi;

import java.util.List;

/** Stand-in for the map SDK's driving route answer: its start node and plans. */
public class MKDrivingRouteResult {
	private final MKPlanNode mStart;
	private final List<MKRoutePlan> mPlans;

	MKDrivingRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
		mStart = start;
		mPlans = plans;
	}

	public MKPlanNode getStart() {
		return mStart;
	}

	public MKRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}
