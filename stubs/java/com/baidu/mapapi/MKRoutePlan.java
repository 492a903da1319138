package com.baidu.mapapi;

import java.util.List;

/** Stand-in for the map SDK's route plan: its routes. */
public class MKRoutePlan {
	private final List<MKRoute> mRoutes;

	MKRoutePlan(List<MKRoute> routes) {
		mRoutes = routes;
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}
}
