package com.obvera.cxtx;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Host fix, not part of the app: Robolectric's own ZoomButtonsController shadow skips the
 * constructor, so the controller has no zoom controls and setZoomSpeed/getZoomControls (used by
 * CXTXFloorMap) fail. This empty shadow takes its place and lets the framework's code run.
 */
@Implements(ZoomButtonsController.class)
public class ShadowRealZoomButtons {
}
