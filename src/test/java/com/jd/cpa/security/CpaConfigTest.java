/*
 * Checks which hosts CpaConfig reports for each combination of test flags: production for both
 * calls by default, separate cpatalk and cpa hosts under the first setTest flag, and one beta host
 * under the second. The @After hook puts both flags back, since the settings are set through
 * static calls and would otherwise carry over into later tests in the same JVM.
 */
package com.jd.cpa.security;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class CpaConfigTest {
	private static final String PRODUCT = "http://api.vendor.example/client.action";
	private static final String BETA = "http://api.vendor-beta.example/client.action";
	private static final String TEST_CPATALK = "http://cpa-test.vendor-beta.example/newCpaTalk";
	private static final String TEST_CPA = "http://cpa-test.vendor-beta.example/newCpa";

	@After
	public void resetHosts() {
		CpaConfig.setTest(false, false);
	}

	@Test
	public void hostChoice() {
		assertHosts(PRODUCT, PRODUCT);

		CpaConfig.setTest(true, false);
		assertHosts(TEST_CPATALK, TEST_CPA);

		CpaConfig.setTest(false, true);
		assertHosts(BETA, BETA);

		// the single-flag setter switches hosts as setTest does
		CpaConfig.setTest(false, false);
		CpaConfig.setIS_TEST(true);
		assertHosts(TEST_CPATALK, TEST_CPA);
	}

	private static void assertHosts(String cpaTalkHost, String cpaHost) {
		assertEquals(cpaTalkHost, CpaConfig.getCpaTalkHost());
		assertEquals(cpaHost, CpaConfig.getCpaHost());
	}
}
