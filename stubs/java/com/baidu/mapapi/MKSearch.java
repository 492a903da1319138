package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's route service. With no road data, a driving search answers, on the
 * main thread, with one plan of one route: the straight way from the start node to the end node.
 */
public class MKSearch {
	/** The error a search gets when a node has no point. */
	public static final int ERROR_NO_POINT = 2;

	private BMapManager mManager;
	private MKSearchListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mManager = manager;
		mListener = listener;
		return true;
	}

	public int drivingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (start == null || start.pt == null || end == null || end.pt == null) {
					mListener.onGetDrivingRouteResult(null, ERROR_NO_POINT);
					return;
				}
				List<MKRoute> routes = new ArrayList<MKRoute>();
				routes.add(new MKRoute(start.pt, end.pt));
				List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();
				plans.add(new MKRoutePlan(routes));
				mListener.onGetDrivingRouteResult(new MKDrivingRouteResult(start, plans), 0);
			}
		});
		return 0;
	}
}
