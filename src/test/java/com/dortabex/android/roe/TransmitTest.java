/*
 * Runs the Transmit tab end to end against stubs/OrderServer.java, started in a separate JVM on a
 * free loopback port, and separately against a reader that hands over a reply in small pieces.
 * Orders are stored through DatabaseAdapter, Transmit is tapped, and transmitAll idles until the
 * outcome dialog shows. The server's output is collected line by line into printed, so a test can
 * check exactly which orders the server accepted. Then the database and the log screen's rows are
 * checked. Any server process a test started is destroyed after it.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Transmits from the Transmit tab to the order server's stand-in (stubs/OrderServer.java), started
 * as a user starts it, on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitTest {

	/**
	 * Null until startServer runs, which is why stopServer checks it.
	 */
	private Process server;
	/**
	 * Filled by the reader thread and taken with timed polls, so a silent server fails the test
	 * instead of hanging it.
	 */
	private final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
	private DatabaseAdapter db;
	private Activity transmit;

	@Before
	public void openTransmitTab() {
		db = App.db();
		transmit = App.tab(App.start(), "transmit");
	}

	@After
	public void stopServer() {
		if (server != null)
			server.destroy();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed on return so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in for user1/secret and points the settings at it. */
	private void startServer(String password) throws Exception {
		int port = freePort();
		// Runs the source file with the same JDK that runs the tests, using a path relative to the
		// working directory; stderr is merged so usage and connection errors also reach printed.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/OrderServer.java", String.valueOf(port), "user1", "secret").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Drains the process output until it ends, so the child never blocks on a full pipe; read
		// errors simply stop the thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; )
						printed.add(line);
				} catch (Exception e) {
				}
			}
		}).start();
		// The server prints this line only after binding, so waiting for it keeps the connection
		// from being refused; 60 s leaves time for the source to compile.
		assertEquals("Order server listening on port " + port, printed.poll(60, TimeUnit.SECONDS));
		// The user is always user1, so passing a different password here is how a test makes the
		// login fail.
		setSettings("127.0.0.1", String.valueOf(port), password);
	}

	private void setSettings(String server, String port, String password) {
		SharedPreferences.Editor editor = transmit.getSharedPreferences(Main.APP_PREFS_FILE, Context.MODE_PRIVATE).edit();
		editor.putString(Main.APP_PREFS_SERVER, server).putString(Main.APP_PREFS_PORT, port);
		// commit writes at once, so the tab reads the new values on the next tap.
		editor.putString(Main.APP_PREFS_USER, "user1").putString(Main.APP_PREFS_PASSWORD, password).commit();
	}

	/**
	 * Taps Transmit and waits for the dialog with the outcome, whose message it returns. Robolectric
	 * calls onPrepareDialog only when it first creates a managed dialog, where Android calls it on
	 * every show, so the outcome dialog (id 0) is removed for the next one to be prepared anew.
	 */
	private String transmitAll() throws InterruptedException {
		App.click(transmit, R.id.transmit_data_buttonTransmit);
		// Up to 3000 rounds of idling plus 10 ms of sleep, which gives the transfer thread roughly
		// 30 s or more.
		for (int i = 0; i < 3000; i++) {
			App.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog is itself an AlertDialog, so it is excluded to skip the progress
			// shown during the transfer, and isShowing skips an outcome dialog that has already
			// been dismissed.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				String message = App.dialog();
				transmit.removeDialog(0);
				return message;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no outcome shown");
	}

	private long[] storeTwoOrders() {
		// The first order has two lines with quantities 2 and 15; the second has no lines and an
		// empty fax and email.
		long a = db.createOrderHeader("A-100", "ACME", "JS", "(555) 123-4567", "po@acme.example");
		db.createOrderDetail(a, "P1", 2L);
		db.createOrderDetail(a, "P2", 15L);
		long b = db.createOrderHeader("B-200", "BETA", "KL", "", "");
		return new long[] {a, b};
	}

	private ListActivity showLog() {
		App.click(transmit, R.id.transmit_data_buttonShowLog);
		return App.next(ShowLogActivity.class).get();
	}

	@Test
	public void sendsEveryOrderDeletesItAndLogsItOk() throws Exception {
		long[] orders = storeTwoOrders();
		startServer("secret");
		assertEquals("All data transmitted successfully.", transmitAll());

		// The fax stored as (555) 123-4567 arrives as 5551234567, with only its digits sent.
		assertEquals("ORDER po=A-100 customer=ACME taker=JS fax=5551234567 email=po@acme.example",
				printed.poll(10, TimeUnit.SECONDS));
		// Each line carries an eight-digit date and a six-digit time, and the server prints qty as
		// a number, so 000002 shows as 2.
		assertTrue(printed.poll(1, TimeUnit.SECONDS).matches("  LINE part=P1 qty=2 date=\\d{8} time=\\d{6}"));
		assertTrue(printed.poll(1, TimeUnit.SECONDS).startsWith("  LINE part=P2 qty=15 "));
		assertEquals(0, db.fetchOrderHeadersCount());
		// Both orders are removed after success, the one without lines included, and so are their
		// detail rows.
		assertEquals(0, db.fetchAllOrderDetails(orders[0]).getCount());
		List<String> log = App.rows(showLog());
		assertEquals(2, log.size());
		// Each row holds the PO, a non-blank middle column, the line count and Ok.
		assertTrue(log.get(0), log.get(0).matches("A-100 \\S.*\\S 2 Ok"));
		assertTrue(log.get(1), log.get(1).matches("B-200 \\S.*\\S 0 Ok"));
	}

	@Test
	public void readsAReplyThatArrivesInPieces() throws Exception {
		RecordBuffer reply = new SessionStartResponse().setField("type", "SS").setField("status", "Y").setField("sess_id", "7");
		// The header announces the reply's full length, 27 characters, but read hands over at most
		// 10 characters per call and ready() always says no, so ServerTransaction must keep
		// reading until the count is reached.
		StringReader pieces = new StringReader("DATA " + reply.length() + "\n" + reply) {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				return super.read(buffer, offset, Math.min(length, 10));
			}

			@Override
			public boolean ready() {
				return false;
			}
		};
		RecordBuffer response = new SessionStartResponse();
		((TransmitDataActivity) transmit).ServerTransaction(new PrintWriter(new StringWriter()), new SessionStartRequest(),
				new BufferedReader(pieces), response);
		assertEquals("7", response.getField("sess_id"));
	}

	@Test
	public void showLogSaysWhenThereIsNoLog() {
		App.assertEmptyListShows(showLog(), R.string.no_logs);
	}

	@Test
	public void failuresKeepTheOrdersAndSayWhy() throws Exception {
		// With nothing stored this comes first, before the missing connection settings are
		// noticed.
		assertEquals("There is no data to transmit.", transmitAll());
		long[] orders = storeTwoOrders();
		assertEquals("You have not set up your connection properties.\nEnter them and try again.", transmitAll());

		startServer("wrong");
		assertEquals("Login failed because of an invalid user id or password.\nVerify them and try again.",
				transmitAll());
		assertEquals(2, db.fetchOrderHeadersCount());
		assertEquals(2, db.fetchAllOrderDetails(orders[0]).getCount());
		// Both orders are logged as Fail with an empty middle column even though the login failed
		// before any order was sent.
		assertEquals(Arrays.asList("A-100  2 Fail", "B-200  0 Fail"), App.rows(showLog()));

		// A port that was just freed and has no listener, so the connection is refused; the
		// message is fixed text followed by the error detail in parentheses.
		setSettings("127.0.0.1", String.valueOf(freePort()), "secret");
		assertTrue(transmitAll().startsWith("A communications error occurred ("));
		assertEquals(2, db.fetchOrderHeadersCount());
	}
}
