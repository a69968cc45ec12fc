package com.jd.cpa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CpaHelperTest {
	private HttpServer server;
	private Context app;

	/** Records the callback's calls; with forgetTickets the server forgets its tickets once cpatalk succeeds. */
	private static class Recorder implements OnDevRepCallback {
		/**
		 * The list is synchronized because the callbacks may run on a thread other than the test
		 * thread that reads it.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		boolean forgetTickets;

		public void onSuccess(String data) {
			calls.add(data);
			if (forgetTickets) {
				// Clearing TICKETS after the cpatalk success means the cpa report that follows
				// carries a ticket the server no longer knows, and the server answers it with code
				// 2.
				ReportServer.TICKETS.clear();
			}
			// A cpatalk success is only recorded, since the sequence ends at cpa.
			if ("cpa".equals(data)) {
				done.countDown();
			}
		}

		public void onError(ResultType result) {
			onFail(result);
		}

		public void onFail(ResultType result) {
			calls.add("fail " + result.getErrorCode());
			done.countDown();
		}

		List<String> await() throws InterruptedException {
			// A 30-second bound keeps a callback that never comes from hanging the test.
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return calls;
		}
	}

	@Before
	public void startServer() throws Exception {
		// Robolectric gives each test a fresh application, so a cpaFlag stored by one test does
		// not block registration in the next.
		app = RuntimeEnvironment.getApplication();
		server = ReportServer.start(80);
	}

	@After
	public void stopServer() {
		server.stop(0);
		CpaConfig.setLogable(false);
	}

	@Test
	public void jduidIsStable() {
		String uuid = CpaHelper.JDUID(app);
		assertFalse(uuid.isEmpty());
		assertEquals(uuid, CpaHelper.JDUID(app));
	}

	@Test
	public void registerCpaReportsOnce() throws Exception {
		CpaConfig.setLogable(true);
		Recorder callback = new Recorder();
		assertTrue(CpaHelper.registerCpa(app, callback, "dev-1", "partner-1", "union-1", "", "Beijing"));
		assertEquals(Arrays.asList("cpatalk", "cpa"), callback.await());
		// The flag may be stored after the cpa callback, so it is polled before the repeat calls
		// below rely on it.
		awaitCpaFlag();

		// lastReport holds the decoded info JSON that the server took in.
		JSONObject report = new JSONObject(ReportServer.lastReport);
		assertEquals("partner-1", report.getString("partner"));
		assertEquals("union-1", report.getString("unionId"));
		assertEquals("Beijing", report.getString("activeCity"));
		String logs = ShadowLog.getLogsForTag("CpaHelper").toString();
		assertTrue(logs.contains("cpa startCpaTalk  start1") && logs.contains("cpa handleCpaResponse  success"));

		// Once the flag is set, the test expects registerCpa to refuse at once, on each repeat and
		// even with an empty device id.
		assertFalse(CpaHelper.registerCpa(app, new Recorder(), "", "partner-1", "union-1", "", ""));
		assertFalse(CpaHelper.registerCpa(app, new Recorder(), "", "partner-1", "union-1", "", ""));
	}

	@Test
	public void sixArgumentFormSendsUnknownCity() throws Exception {
		Recorder callback = new Recorder();
		// The overload without an area is expected to report the city as "unknown".
		assertTrue(CpaHelper.registerCpa(app, callback, "dev-2", "partner-2", "union-2", "sub-2"));
		assertEquals(Arrays.asList("cpatalk", "cpa"), callback.await());
		awaitCpaFlag();
		assertEquals("unknown", new JSONObject(ReportServer.lastReport).getString("activeCity"));
	}

	@Test
	public void failuresReachOnFail() throws Exception {
		// A null context is expected to be refused with false, so this Recorder is never awaited.
		assertFalse(CpaHelper.registerCpa(null, new Recorder(), "dev-3", "partner-3", "union-3", "", ""));

		Recorder rejected = new Recorder();
		rejected.forgetTickets = true;
		assertTrue(CpaHelper.registerCpa(app, rejected, "dev-3", "partner-3", "union-3", "", ""));
		assertEquals(Arrays.asList("cpatalk", "fail 2"), rejected.await());
		// The rejected report leaves cpaFlag false, which is why the next registerCpa below can
		// still start.
		assertFalse(app.getSharedPreferences("jdAndroidClient", 0).getBoolean("cpaFlag", false));

		server.stop(0);
		Recorder noServer = new Recorder();
		assertTrue(CpaHelper.registerCpa(app, noServer, "dev-3", "partner-3", "union-3", "", ""));
		// With the server stopped, the cpatalk request fails, so only code 1 arrives and no
		// cpatalk success precedes it.
		assertEquals(Arrays.asList("fail 1"), noServer.await());
	}

	@Test
	public void signMapAndUrl() throws Exception {
		EncryptUtil.tryLoadLibrary();
		Map<String, String> map = CpaHelper.getSignMapV1(app, "newCpa", "{}", "cpasdk", "1.5.0", "uuid-1");
		String sv = map.get("sv");
		String st = map.get("st");
		// sv is "1" followed by the partition digit and the cryptId digit, each 0 or 1.
		assertTrue(sv.matches("1[01][01]"));
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(st)) < 60000);
		// the stub library's key for encryptSign is 0x20 + 10 * cryptId + partition; sv is "1", partition, cryptId
		int key = 0x20 + 10 * (sv.charAt(2) - '0') + (sv.charAt(1) - '0');
		byte[] signed = ("functionId=newCpa&body={}&uuid=uuid-1&client=cpasdk&clientVersion=1.5.0&st=" + st)
				.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < signed.length; i++) {
			signed[i] ^= key;
		}
		// The sign is the MD5 of the no-wrap Base64 of the XORed parameter string. %032x with a
		// positive BigInteger keeps leading zeros, so the result is always 32 lowercase hex
		// digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.encode(signed, Base64.NO_WRAP));
		assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), map.get("sign"));

		// mContext is set directly because this test never calls registerCpa, and CpaDeviceUtil's
		// context-free methods would otherwise see whatever an earlier test left there.
		CpaHelper.CpaExecutor.mContext = app;
		String url = HttpUrlUtils.makeUrl(app, CpaConfig.getCpaHost(), "newCpa", "{}");
		assertTrue(url.startsWith(CpaConfig.getCpaHost() + "?functionId=newCpa&uuid=" + CpaHelper.JDUID(app) + "&"));
		assertTrue(url.matches(".*&sv=1[01][01]&st=[0-9]+&sign=[0-9a-f]{32}"));
	}

	private void awaitCpaFlag() throws InterruptedException {
		// Polls for at most 500 × 20 ms = 10 s and does not fail itself; the later assertions
		// catch a flag that never appeared.
		for (int i = 0; i < 500 && !app.getSharedPreferences("jdAndroidClient", 0).getBoolean("cpaFlag", false); i++) {
			Thread.sleep(20);
		}
	}
}
