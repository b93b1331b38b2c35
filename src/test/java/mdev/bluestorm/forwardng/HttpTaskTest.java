/*
 * Tests HttpTask directly and through screens. Against a server that accepts but never replies,
 * the task hands back one item with a timeout message, and the Drawer shows that message in its
 * error view with the list hidden. News with a slug gets blank lines between paragraphs, while
 * event content and news without a slug keep single line breaks. smallServer builds a ten-item
 * feed used here and by LatestNewsTest.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.tasks.HttpTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

public class HttpTaskTest extends AppTest {

	/** A second stub server whose feed is one full page: nine news items without a slug, then one of an unknown type. */
	static StubServer smallServer() throws IOException {
		// The new directory under target gets copies of the listed stub files plus a generated
		// feed.xml.
		Path dir = Files.createTempDirectory(Paths.get("target"), "small");
		for (String f : new String[] { "keys.properties", "content.xml", "facebook_me.json", "gallery_photos.xml", "surveys_questions.xml" })
			Files.copy(Paths.get("stubs/data", f), dir.resolve(f));
		StringBuilder feed = new StringBuilder("<items>");
		// Items 1 to 9 are news and item 10 is "poll". update_at falls from 1999 to 1990, and
		// "&#13;" puts a carriage return between the two parts of each content.
		for (int i = 1; i <= 10; i++)
			feed.append("<item type=\"" + (i < 10 ? "news" : "poll") + "\"><id>" + i + "</id><ident>n" + i + "</ident><headline>Story " + i
					+ "</headline><content>Part one&#13;Part two</content><update_at>" + (2000 - i) + "</update_at></item>");
		Files.writeString(dir.resolve("feed.xml"), feed + "</items>");
		return StubServer.start(dir, 0);
	}

	/** Runs a real HttpTask on the server's path and returns what it hands its listener. */
	ArrayList<Data> get(String server, String path) {
		prefs.edit().putString("serverUrl", server).commit();
		ArrayList<ArrayList<Data>> result = new ArrayList<>();
		HttpTask task = new HttpTask(RuntimeEnvironment.getApplication(), "GET\n" + path + "\n");
		// The listener adds each result to a list, so the wait ends on the first result.
		task.setListener(result::add);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://203.0.113.10" + path, null);
		waitFor(() -> !result.isEmpty());
		return result.get(0);
	}

	@Test
	public void aServerThatNeverAnswersGivesOneTimeoutItemShownByTheScreen() throws IOException {
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + silent.getLocalPort();
			prefs.edit().putString("serverUrl", url).commit();
			Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
			ArrayList<Data> items = get(url, "/feed");
			// A single item stands for the whole failed request.
			assertEquals(1, items.size());
			assertTrue(items.get(0).getErrorMessage().contains("Connection timeout,"));

			TextView error = (TextView) drawer.findViewById(R.id.errorMessage);
			// The Drawer was also opened on the silent server, so its own first load times out and
			// shows the error.
			waitFor(() -> error.getVisibility() == View.VISIBLE);
			assertEquals(items.get(0).getErrorMessage(), error.getText().toString());
			assertEquals(View.GONE, drawer.findViewById(R.id.otherItems).getVisibility());
		}
	}

	@Test
	public void newsWithASlugGetsABlankLineBetweenParagraphs() throws IOException {
		String main = prefs.getString("serverUrl", null);
		assertEquals("More than two hundred people came to the launch on Saturday morning.\n\n"
				+ "The team shared its plans for the coming months and asked everyone to join a local group.", get(main, "/news/1").get(0).getContent());
		assertEquals("An open meeting with the candidate. Bring your questions.\nEntry is free and everyone is welcome.",
				get(main, "/event/1").get(0).getContent());
		StubServer small = smallServer();
		try {
			// In a news item without a slug, the carriage return between the parts comes back as a
			// single "\n".
			assertEquals("Part one\nPart two", get("http://127.0.0.1:" + small.port(), "/news/3").get(0).getContent());
		} finally {
			// The second server is stopped even when the assertion fails.
			small.stop();
		}
	}
}
