// The game's start here: runs GPlayActivity in Robolectric, the Android host, with the stand-ins
// bound, draws a first frame, waits for the marketing XML and prints what reached the engine stand-in.
// Run: mvn -q test -Dtest=GameHost
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void run() {
		Host.launch();
		Host.idleUntil(com.sylarix.lib.SylarixMarketing::isBillingInited);
		Host.drawFirstFrame(1280, 720);
		Host.idleUntil(() -> {
			Host.drainGLThread();
			return Host.engineLog().stream().anyMatch(line -> line.startsWith("nativeOnMarketingXMLDownloadComplete"));
		});
		for (String line : Host.engineLog()) {
			System.out.println(Host.ENGINE_TAG + ": " + line);
		}
	}
}
