package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Job 8: the input test screen draws what reaches it on its surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class InputTestScreenTest {
	private static final String HINT = "隐藏键盘触摸仿真测试";
	private GamepadEdit edit;
	private InputTestView view;
	private ShadowCanvasSurfaceView.Holder surface;

	@Before
	public void start() {
		edit = Robolectric.buildActivity(GamepadEdit.class).setup().get();
		view = (InputTestView) edit.testView;
		surface = ShadowCanvasSurfaceView.of(view);
		// The surface is created at the view's size so drawing has a canvas. frame holds the text
		// lines of the last frame drawn.
		surface.create(view.getWidth(), view.getHeight());
	}

	@Test
	public void keyDrawsItsNameThenTheHintComesBack() {
		// Before any input, the frame shows only the hint.
		assertEquals(Arrays.asList(HINT), surface.frame);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(Arrays.asList("手柄 A", "DN"), surface.frame);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// Release replaces DN with UP under the same key name.
		assertEquals(Arrays.asList("手柄 A", "UP"), surface.frame);
		// After 2 s without input, the frame returns to the hint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(HINT), surface.frame);
	}

	@Test
	public void touchesDrawEachPointerAndClearTwoSecondsLater() {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 40; at[0].y = 60; at[1].x = 120; at[1].y = 200;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(Arrays.asList("触点： 1", "DN", "x0=40", "y0=60", "id0=0"), surface.frame);
		// This is POINTER_DOWN for index 1: 5 | 1 << 8 = 261. Both pointers are drawn in index
		// order, each as x, y, id.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, pointerDown, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(Arrays.asList("触点： 2", "PDN", "x0=40", "y0=60", "id0=0", "x1=120", "y1=200", "id1=1"), surface.frame);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(HINT), surface.frame);
	}

	@Test
	public void keyboardIsAskedForAfterStartForATestEditor() {
		EditorInfo info = new EditorInfo();
		InputConnection connection = view.onCreateInputConnection(info);
		// "gk_test" marks the editor as the test screen, and the connection must be the activity's
		// own.
		assertEquals("gk_test", info.privateImeOptions);
		assertSame(edit.inputConnection, connection);
		InputMethodManager imm = (InputMethodManager) edit.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is asked for by delayed work, so the looper is run for 500 ms first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}
}
