// The Android host, played by Robolectric: binds the stand-ins that a device would have (the
// store's billing service), starts the Parse and marketing stand-in servers at the addresses the
// settings name, launches the game and plays the GL thread's part, which Robolectric cannot draw.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.sylarix.android.opengl.GLSurfaceView_v16;
import com.sylarix.lib.Sylarix;
import com.sylarix.pocketfishdom.GPlayActivity;
import com.sylarix.pocketfishdom.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.MarketingStandInServer;
import standin.ParseStandInServer;

public final class Host {
	public static final String ENGINE_TAG = "SylarixEngine";
	public static InAppBillingStandIn store;
	public static ParseStandInServer parse;
	public static ActivityController<GPlayActivity> game;

	/** Binds the stand-ins, then takes GPlayActivity through create, start, resume and visible. */
	public static GPlayActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		store = new InAppBillingStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Granted at install on a device; Parse's offline queue (saveEventually, deleteEventually) needs it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		parse = ParseStandInServer.start(Uri.parse(app.getString(R.string.ParseServer)).getPort());
		MarketingStandInServer.start(app.getString(R.string.MarketingXmlUrl), new File("stubs/marketing/android.xml"));
		game = Robolectric.buildActivity(GPlayActivity.class).setup();
		return game.get();
	}

	/** Idles the main looper until cond holds; false when it still fails after 10 s. */
	public static boolean idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the GL thread has run everything queued so far. */
	public static void drainGLThread() {
		CountDownLatch done = new CountDownLatch(1);
		Sylarix.getApplicationActivity().getGLView().queueEvent(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The renderer that the game's GL view drives. */
	public static GLSurfaceView_v16.Renderer renderer() {
		try {
			Field field = GLSurfaceView_v16.class.getDeclaredField("mRenderer");
			field.setAccessible(true);
			return (GLSurfaceView_v16.Renderer) field.get(Sylarix.getApplicationActivity().getGLView());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Plays the GL thread with a w x h surface: created, changed, one frame drawn. */
	public static void drawFirstFrame(int w, int h) {
		final GLSurfaceView_v16.Renderer renderer = renderer();
		Sylarix.getApplicationActivity().getGLView().queueEvent(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, w, h);
			renderer.onDrawFrame(null);
		});
		drainGLThread();
	}

	/** What the engine stand-in logged so far, in order. */
	public static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG)) {
			lines.add(item.msg);
		}
		return lines;
	}
}
