/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): a real SurfaceView (so
 * layouts hold it) that draws nothing.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void pauseVideo() {
    }

    public void release() {
    }
}
