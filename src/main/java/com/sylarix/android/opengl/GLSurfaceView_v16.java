package com.sylarix.android.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * GLSurfaceView whose renderer also hears about pauses: Renderer.onPause runs on the GL thread
 * when the view pauses, before the view gives up its surface.
 */
public class GLSurfaceView_v16 extends GLSurfaceView {
	public interface Renderer extends GLSurfaceView.Renderer {
		void onPause();
	}

	private Renderer mRenderer;

	public GLSurfaceView_v16(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public void onPause() {
		if (mRenderer != null) {
			final Renderer renderer = mRenderer;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.onPause();
				}
			});
		}
		super.onPause();
	}
}
