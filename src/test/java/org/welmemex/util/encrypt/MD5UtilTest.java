package org.welmemex.util.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MD5UtilTest {

	@Test
	public void md5HashesUtf8BytesAsLowercaseHex() {
		assertEquals("21218cca77804d2ba1922c33e0151105", MD5Util.md5("888888"));
		// the MD5 of the UTF-8 bytes e4 b8 ad, not of another encoding's
		assertEquals("aed1dfbc31703955e64806b799b67645", MD5Util.md5("中"));
	}

	@Test
	public void md5OfBlankTextIsNull() {
		assertNull(MD5Util.md5(" "));
		assertNull(MD5Util.md5(null));
	}
}
