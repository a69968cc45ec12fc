/*
 * Checks that each Base64Util encode/decode pair round-trips a string mixing ASCII and Chinese,
 * that the no-wrap form has no line breaks, that the URL form avoids '+', '/', '=' and newlines,
 * and that text which isn't Base64 decodes to null.
 */
package com.jd.cpa.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64UtilTest {

	@Test
	public void roundTripsAndRejectsText() throws Exception {
		String text = "cpa 上报 ~~~???>>>";
		String encoded = Base64Util.encodeBase64String(text);
		assertEquals(text, Base64Util.decoderBase64String(encoded));

		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		String noWrap = Base64Util.encode(bytes);
		assertFalse(noWrap.contains("\n"));
		assertArrayEquals(bytes, Base64Util.decode(noWrap));

		String urlSafe = Base64Util.encodeUrl(bytes);
		assertFalse(urlSafe.contains("+") || urlSafe.contains("/") || urlSafe.contains("=") || urlSafe.contains("\n"));
		assertArrayEquals(bytes, Base64Util.decodeUrl(urlSafe));

		assertNull(Base64Util.decoderBase64String("not base64!"));
	}
}
