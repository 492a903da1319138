package cn.jpush.android.b;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

/**
 * Stand-in for the push SDK's cell listener: a cell change marks the owner's cell data stale,
 * a signal change gives the serving cell's strength.
 */
final class c extends PhoneStateListener {
	private final b mOwner;

	c(b owner) {
		mOwner = owner;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		mOwner.cellDataFresh = false;
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		mOwner.signalStrength = asu;
	}
}
