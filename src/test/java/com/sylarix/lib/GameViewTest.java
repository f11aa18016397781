/*
 * Robolectric tests of the game view's path to the engine: renderer callbacks, touch events, the
 * soft keyboard and its edit field, the back key, the splash screen, and ads shown on return.
 * engineAfter runs an action, drains the GL thread and returns only the engine calls logged since.
 * Each assertion therefore sees exactly what its own action caused.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.sylarix.android.opengl.GLSurfaceView_v16;
import com.sylarix.pocketfishdom.GPlayActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	private static List<String> engineAfter(Runnable action) {
		int from = Host.engineLog().size();
		action.run();
		// Work queued on the GL thread logs nothing until it is drained.
		Host.drainGLThread();
		List<String> log = Host.engineLog();
		return log.subList(from, log.size());
	}

	@Test
	public void rendererInitsOnceOnTheFirstLandscapeFrameAndResumesAfterPause() {
		GPlayActivity activity = Host.launch();
		final GLSurfaceView_v16.Renderer r = Host.renderer();
		// At portrait 720 by 1280 the engine gets creation and a resize, but no init and no
		// render.
		assertEquals(Arrays.asList("nativeOnSurfaceCreated", "nativeResize 720 1280"), engineAfter(() -> activity.getGLView().queueEvent(() -> {
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, 720, 1280);
			r.onDrawFrame(null);
		})));
		List<String> first = engineAfter(() -> activity.getGLView().queueEvent(() -> {
			r.onSurfaceChanged(null, 1280, 720);
			r.onDrawFrame(null);
			r.onDrawFrame(null);
		}));
		// Turning to 1280 by 720 resizes first; the first landscape frame then calls nativeInit.
		assertEquals("nativeResize 1280 720", first.get(1));
		assertTrue(first.get(2).startsWith("nativeInit "));
		// Both frames render, and init does not repeat on the second frame.
		assertEquals(Arrays.asList("nativeRender", "nativeRender"), first.subList(3, 5));
		// Pausing tells the engine and asks it to make notifications.
		assertEquals(Arrays.asList("nativePause", "nativeMakeNotifications"), engineAfter(() -> Host.game.pause()));
		// The first frame after pause resumes the engine before rendering.
		assertEquals(Arrays.asList("nativeResume", "nativeRender"), engineAfter(() -> activity.getGLView().queueEvent(() -> r.onDrawFrame(null))));
		// Later frames only render.
		assertEquals(Arrays.asList("nativeRender"), engineAfter(() -> activity.getGLView().queueEvent(() -> r.onDrawFrame(null))));
	}

	@Test
	public void touchSendsEachPointerOfAMultiPointerMoveElseTheActingOne() {
		GPlayActivity activity = Host.launch();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		// A single-pointer down sends pointer id 0, action 0 (ACTION_DOWN), then x and y.
		assertEquals(Arrays.asList("nativeTouch 0 0 10 20"), engineAfter(() -> activity.getGLView().onTouchEvent(down)));

		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 1; at[0].y = 2; at[1].x = 3; at[1].y = 4;
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		// A move with two pointers sends one call per pointer, each with action 2 (ACTION_MOVE)
		// and its own coordinates.
		assertEquals(Arrays.asList("nativeTouch 0 2 1 2", "nativeTouch 1 2 3 4"), engineAfter(() -> activity.getGLView().onTouchEvent(move)));
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		// Only the acting pointer, index 1, is sent, with action 6. 6 is the masked
		// ACTION_POINTER_UP, not the raw 6 | 1 << 8 = 262.
		assertEquals(Arrays.asList("nativeTouch 1 6 3 4"), engineAfter(() -> activity.getGLView().onTouchEvent(up)));
	}

	@Test
	public void keyboardShowsAndTypedKeysReachTheEngine() {
		GPlayActivity activity = Host.launch();
		DummyEdit edit = activity.getEdit();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing the keyboard sends nothing to the engine.
		assertTrue(engineAfter(() -> SylarixJNIcallback.getInstance().toggleKeyboard(true)).isEmpty());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The edit is filled with twenty filler characters.
		assertEquals("12345678901234567890", edit.getText().toString());

		// Appending a{}\b sends only 97 and 98, for 'a' and 'b'; the braces and backslash are
		// dropped.
		assertEquals(Arrays.asList("nativeKeyDown 97", "nativeKeyDown 98"), engineAfter(() -> edit.append("a{}\\b")));
		// Each deleted character sends -67, the negated KEYCODE_DEL.
		assertEquals(Arrays.asList("nativeKeyDown -67", "nativeKeyDown -67"), engineAfter(() -> edit.getText().delete(edit.length() - 2, edit.length())));
		// The done action sends -66, the negated KEYCODE_ENTER.
		assertEquals(Arrays.asList("nativeKeyDown -66"), engineAfter(() -> edit.onEditorAction(EditorInfo.IME_ACTION_DONE)));

		SylarixJNIcallback.getInstance().toggleKeyboard(false);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void backKeyReachesTheEngine() {
		GPlayActivity activity = Host.launch();
		// Back from the activity and back from the edit both send -4, the negated KEYCODE_BACK.
		assertEquals(Arrays.asList("nativeKeyDown -4"), engineAfter(activity::onBackPressed));
		assertEquals(Arrays.asList("nativeKeyDown -4"), engineAfter(() ->
				assertTrue(activity.getEdit().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))));
		// The edit does not handle other keys.
		assertFalse(activity.getEdit().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void splashFadesAndIsRemovedWhenPreloadIsDone() {
		GPlayActivity activity = Host.launch();
		android.view.ViewGroup frame = (android.view.ViewGroup) activity.getGLView().getParent();
		// The splash is the third child of the frame that holds the GL view.
		SplashView splash = (SplashView) frame.getChildAt(2);
		SylarixJNIcallback.getInstance().PreloadDone();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second the fade has ended.
		assertTrue(shadowOf(splash).getAnimations().get(0).hasEnded());
		// Robolectric runs the fade but draws no frame: what the frame after it does.
		splash.onAnimationEnd();
		// Once the splash is removed, the frame keeps its other two children.
		assertTrue(Host.idleUntil(() -> frame.getChildCount() == 2));
	}

	@Test
	public void adShowsOnReturnButNotFromTheGamesOwnScreens() {
		Host.launch();
		SylarixMarketing.showChartboostSaleOff();
		// The sale-off call shows the SaleOff interstitial.
		assertEquals("showInterstitial SaleOff", ShadowLog.getLogsForTag("Chartboost").get(0).msg);

		Host.game.pause().stop().restart().start().resume();
		// Coming back from the background shows the default interstitial.
		assertEquals("showInterstitial Default", ShadowLog.getLogsForTag("Chartboost").get(1).msg);

		SylarixJNIcallback.getInstance().OpenHelp();
		Host.game.pause().stop().restart().start().resume();
		// Coming back from the game's own help screen shows no ad, so the count stays at two.
		assertEquals(2, ShadowLog.getLogsForTag("Chartboost").size());
	}
}
