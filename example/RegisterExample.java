/*
 * main copies up to five command-line arguments into system properties, runs the single
 * Robolectric test through JUnitCore, prints the trace of any failure and exits with 0 only when
 * the test passed. The test turns logging on and calls registerCpa with the five values, which it
 * reads back through arg. If registration started, it then waits on a one-count latch that is
 * released by the final cpa success or by any failure.
 */
package example;

import com.jd.cpa.security.CpaConfig;
import com.jd.cpa.security.CpaHelper;
import com.jd.cpa.security.OnDevRepCallback;
import com.jd.cpa.security.ResultType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: reports the install once through CpaHelper.registerCpa. Robolectric stands in for the
 * Android host, so main runs this class under its runner.
 * Arguments: deviceId partner unionId subunionId area
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterExample {
	private static final String[] ARGS = {"deviceId", "partner", "unionId", "subunionId", "area"};

	public static void main(String[] args) {
		for (int i = 0; i < ARGS.length; i++) {
			// A missing argument is stored as an empty string, so with two arguments unionId,
			// subunionId and area all reach registerCpa as "" rather than null.
			System.setProperty("example." + ARGS[i], i < args.length ? args[i] : "");
		}
		// System properties carry the values across because JUnit creates the test instance itself
		// and calls registerCpa with no arguments.
		Result result = JUnitCore.runClasses(RegisterExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void registerCpa() throws InterruptedException {
		final CountDownLatch outcome = new CountDownLatch(1);
		CpaConfig.setLogable(true);
		boolean started = CpaHelper.registerCpa(RuntimeEnvironment.getApplication(), new OnDevRepCallback() {
			public void onSuccess(String data) {
				System.out.println("onSuccess: " + data);
				if ("cpa".equals(data)) {
					outcome.countDown();
				}
			}

			public void onError(ResultType result) {
				onFail(result);
			}

			public void onFail(ResultType result) {
				System.out.println("onFail: code " + result.getErrorCode() + ", message " + result.getErrorMessage());
				outcome.countDown();
			}
		}, arg("deviceId"), arg("partner"), arg("unionId"), arg("subunionId"), arg("area"));
		System.out.println("registerCpa returned " + started);
		if (started) {
			outcome.await(150, TimeUnit.SECONDS);
		}
	}

	private static String arg(String name) {
		return System.getProperty("example." + name);
	}
}
