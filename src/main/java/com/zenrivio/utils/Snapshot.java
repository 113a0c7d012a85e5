/*
 * Wraps a SurfaceView that shows a Camera preview on its surface and releases that camera when the
 * surface is destroyed. CameraSurfaceView is an inner class, so creating one needs an enclosing
 * Snapshot instance. Preview starts in surfaceCreated and restarts on every surfaceChanged, which
 * also updates the static previewRunning flag.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenrivio.debug.DebugLog;

import java.io.IOException;

@SuppressLint("NewApi")
public final class Snapshot {

	private static  Snapshot instance = null;
	/**
	 * Records whether the latest preview restart in surfaceChanged succeeded. It is static, so it
	 * is shared by all views.
	 */
	private static boolean previewRunning = false;
	private static  Object lock = new Object();

	public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
		private Camera camera = null;
		private SurfaceHolder holder = null;
		private final String tag = CameraSurfaceView.class.getSimpleName();	

		public Camera getCamera(){return camera;}

		public CameraSurfaceView(Context context, Camera camera) {
			super(context);
			this.camera = camera;
			this.holder = this.getHolder();
			holder.addCallback(this);
			// Older Android releases require the push-buffers type for a camera preview surface.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Empty because this view lays out no children.
		 */
		@Override
		protected void onLayout(boolean arg0, int arg1, int arg2, int arg3,
				int arg4) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0,int arg1, int arg2, int arg3) {
			DebugLog.debug(tag, "surfaceChanged");
			if (this.holder.getSurface() != null && this.camera != null) {
				// The preview must be stopped before its display is replaced. Errors are ignored
				// here because the preview may not have been running.
				try {
					this.camera.stopPreview();
				} catch (Exception e) {
				}
				try {
					this.camera.setPreviewDisplay(this.holder);
					this.camera.startPreview();
					previewRunning = true;
				} catch (Exception e) {
					DebugLog.debugThrowable(tag, "Error starting camera preview", e);
					previewRunning = false;
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			DebugLog.debug(tag, "surfaceCreated");
			try
			{
				if(camera != null)
				{
					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					camera.setPreviewDisplay(holder);
					camera.startPreview();
				}
			}catch (IOException e) {
				DebugLog.errorThrowable(tag, "Error setting camera preview", e);
			}catch (RuntimeException re) {
				DebugLog.errorThrowable(tag, "RuntimeError setting camera preview", re);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			DebugLog.debug(tag, "surfaceDestroyed");
			if(camera != null)
			{
				// The view takes ownership of the camera passed in. Teardown removes the callback,
				// stops and releases the camera, then clears the field so the later callbacks skip
				// it.
				getHolder().removeCallback(this);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	}
}
