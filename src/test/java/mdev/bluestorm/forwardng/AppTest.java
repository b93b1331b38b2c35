package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Base of the app's tests: the stub server of stubs/ with the app's settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static StubServer server;

	SharedPreferences prefs;

	@Before
	public void pointAtStubServer() throws IOException {
		if (server == null)
			server = StubServer.start(Paths.get("stubs/data"), 0);
		String url = "http://127.0.0.1:" + server.port();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("serverUrl", url).putString("facebookUrl", url + "/fb").commit();
	}

	/** A second stub server on a copy of stubs/data with one file edited; the settings point at it. */
	StubServer serverWith(String file, UnaryOperator<String> edit) throws IOException {
		Path dir = Files.createTempDirectory(Paths.get("target"), "data");
		for (Path f : Files.newDirectoryStream(Paths.get("stubs/data")))
			Files.copy(f, dir.resolve(f.getFileName()));
		Files.writeString(dir.resolve(file), edit.apply(Files.readString(dir.resolve(file))));
		StubServer other = StubServer.start(dir, 0);
		String url = "http://127.0.0.1:" + other.port();
		prefs.edit().putString("serverUrl", url).putString("facebookUrl", url + "/fb").commit();
		return other;
	}

	/** A server that takes connections and never answers; the server setting points at it. */
	ServerSocket silentServer() throws IOException {
		ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		prefs.edit().putString("serverUrl", "http://127.0.0.1:" + silent.getLocalPort()).commit();
		return silent;
	}

	/** A pull to refresh, as the layout hands it to its listener. */
	static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The background loads finish and the main looper shows what they bring. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks post their results to it. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
