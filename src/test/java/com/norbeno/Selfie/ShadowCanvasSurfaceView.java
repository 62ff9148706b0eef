package com.norbeno.Selfie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the display's part for a SurfaceView: Robolectric's own holder gives no canvas, this one
 * gives a canvas on a bitmap (the surface), keeps the texts drawn on the frame last posted, and
 * tells the view's callbacks that the surface exists, as the system does once it is laid out.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
	/**
	 * One holder per view, so of() returns the same holder the view was given.
	 */
	final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static Holder of(SurfaceView view) {
		return ((ShadowCanvasSurfaceView) Shadow.extract(view)).holder;
	}

	static final class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		Bitmap surface;
		/** The texts of the frame last posted, in drawing order. */
		List<String> frame = new ArrayList<>();
		private List<String> drawing;

		/** The surface is created with the view's size. */
		void create(int width, int height) {
			surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Iterates over a copy so a callback can add or remove callbacks while being called.
			for (Callback callback : new ArrayList<>(callbacks)) {
				callback.surfaceCreated(this);
				// Changed follows created with the same size, in the order the system uses.
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override public Canvas lockCanvas() {
			// No canvas exists until create() has made the surface.
			if (surface == null)
				return null;
			// Each lock starts a fresh list, and frame takes it only on post, so a frame that is
			// locked but never posted is not seen.
			drawing = new ArrayList<>();
			// Held in a final local so this canvas keeps writing to its own list, even after a
			// later lock replaces drawing.
			final List<String> texts = drawing;
			return new Canvas(surface) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text);
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * Posting without a prior lock sets frame to null.
		 */
		@Override public void unlockCanvasAndPost(Canvas canvas) { frame = drawing; }
		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		@Override public Surface getSurface() { return null; }
		/**
		 * Null until create() has made the surface.
		 */
		@Override public Rect getSurfaceFrame() { return surface == null ? null : new Rect(0, 0, surface.getWidth(), surface.getHeight()); }
	}
}
