/*
 * Drawer navigation tests on the stub server set up by AppTest. Each of the eleven rows opens its
 * fragment under its TAGS name, and tapping the shown row changes nothing. Back returns both the
 * screen and the checked row. A first page that arrives after back does not bring its screen back.
 * The home item opens and closes the drawer. answer relays one held request to the stub server, so
 * a test can choose when a reply arrives.
 */
package mdev.bluestorm.forwardng;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class DrawerTest extends AppTest {

	/**
	 * The index in TAGS is the drawer row position.
	 */
	static final String[] TAGS = { "LatestNews", "Videos", "Photos", "Events", "Survey", "AR", "UPhoto",
			"Manifesto", "Candidate", "HTVote", "Settings" };

	Drawer drawer;
	ListView list;

	/**
	 * One second of main-looper time lets delayed work posted by the tap run; settle then waits
	 * for background loads.
	 */
	void tap(int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	/** Answers the request waiting on client with the stub server's reply to it. */
	static void answer(Socket client) throws IOException {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
			// A request line such as "GET /feed HTTP/1.1" yields "/feed", which is then fetched
			// from the stub server.
			String path = in.readLine().split(" ")[1];
			HttpURLConnection stub = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
			// Headers are read up to the blank line that ends them. Only Authorization is passed
			// on, taking the text after its 14-character "Authorization:" prefix.
			for (String line; !(line = in.readLine()).isEmpty();)
				if (line.startsWith("Authorization:"))
					stub.setRequestProperty("Authorization", line.substring(14).trim());
			byte[] body = stub.getInputStream().readAllBytes();
			OutputStream out = client.getOutputStream();
			// Content-Length and Connection: close tell the app where the body ends.
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
			out.write(body);
		}
	}

	@Test
	public void eachRowOpensItsScreenOnceAndBackChecksTheFirst() {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		list = (ListView) drawer.findViewById(R.id.left_drawer);
		FragmentManager fm = drawer.getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("LatestNews").isVisible());
		assertEquals(TAGS.length, list.getCount());

		tap(0);
		// Tapping the row already showing adds no back stack entry.
		assertEquals(0, fm.getBackStackEntryCount());
		// each row opens its screen under its tag (row 0 last); tapping it again replaces nothing
		for (int n = 1; n <= TAGS.length; n++) {
			// n runs from 1 to 11 and gives rows 1 to 10, then row 0, since 11 % 11 = 0. Each row
			// is tapped twice and the stack depth stays at n, so the second tap adds nothing.
			int row = n % TAGS.length;
			for (int again = 0; again < 2; again++) {
				tap(row);
				assertTrue(TAGS[row], fm.findFragmentByTag(TAGS[row]).isVisible());
				assertEquals(n, fm.getBackStackEntryCount());
			}
		}

		tap(3);
		assertEquals(3, list.getCheckedItemPosition());
		// Back pops Events off the stack, and the checked row follows the screen back to 0.
		drawer.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fm.findFragmentByTag("LatestNews").isVisible());
		assertEquals(0, list.getCheckedItemPosition());
	}

	@Test
	public void backBeforeTheFirstPageComesLeavesThePreviousScreen() throws IOException {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		list = (ListView) drawer.findViewById(R.id.left_drawer);
		FragmentManager fm = drawer.getSupportFragmentManager();
		settle();
		// Videos, Events and Survey over LatestNews, then LatestNews over Videos
		for (int row : new int[] { 1, 3, 4, 0 }) {
			// For row 0, Videos is opened first so that LatestNews covers it.
			if (row == 0)
				tap(1);
			String previous = row == 0 ? "Videos" : "LatestNews";
			// The silent server accepts the connection but never replies, so the first page waits
			// until answer is called.
			try (ServerSocket held = silentServer()) {
				held.setSoTimeout(15000);
				list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
				shadowOf(Looper.getMainLooper()).idle();
				// accept returns once the screen has sent its request, or throws after the
				// 15-second timeout.
				Socket firstPage = held.accept();
				drawer.onBackPressed();
				shadowOf(Looper.getMainLooper()).idle();
				// The settings go back to the stub server before the reply, so any later load gets
				// real data.
				pointAtStubServer();
				// The late page arrives after back; the check below shows it leaves the previous
				// screen on top.
				answer(firstPage);
				settle();
			}
			assertTrue(TAGS[row], fm.findFragmentByTag(previous).isVisible());
		}
	}

	@Test
	public void homeOpensAndClosesTheDrawer() {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		DrawerLayout layout = (DrawerLayout) drawer.findViewById(R.id.drawer_layout);
		for (boolean open : new boolean[] { true, false }) {
			assertTrue(drawer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			// frames of the slide: the drawer moves on computeScroll as each frame is drawn
			for (int frame = 0; frame < 50; frame++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				layout.computeScroll();
			}
			assertEquals(open, layout.isDrawerOpen(GravityCompat.START));
		}
	}
}
