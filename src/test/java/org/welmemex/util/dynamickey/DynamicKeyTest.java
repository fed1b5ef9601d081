/*
 * Checks DynamicKey.isRightHttpUrl against signatures the test builds itself. Before each test,
 * the static library string and index table are replaced with a 36-character alphabet and a table
 * derived from it; after each test, the saved originals are put back so other code sees the real
 * values. A sign is the MD5 of salt + concatenated key/value pairs + salt, where the salt is one
 * row of the table mapped through the alphabet. The sign covers the map without its own "sign"
 * entry, which is only added afterwards.
 */
package org.welmemex.util.dynamickey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welmemex.util.encrypt.Md5Encrypt;

public class DynamicKeyTest {

	private static final String LIB = "abcdefghijklmnopqrstuvwxyz0123456789";

	private String realLib;
	/**
	 * Saved originals, put back by restoreRealTable because the swapped fields are static and
	 * shared.
	 */
	private int[][] realIndex;

	/** Swaps in a table of the test's own, so that no real salt is rebuilt here. */
	@Before
	public void useOwnTable() {
		realLib = DynamicKey.staSignatureLib;
		realIndex = DynamicKey.staIndex;
		int[][] index = new int[DynamicKey.LENGTH_LOCAL_CACHE][DynamicKey.LENGTH_LOCAL_CACHE];
		for (int i = 0; i < index.length; i++) {
			for (int j = 0; j < index[i].length; j++) {
				// Each cell is (row + column) mod 36, so row 0 yields "abcd…" and row 1 "bcde…";
				// the mod keeps column 37 of row 0 at 1, which is 'b'.
				index[i][j] = (i + j) % LIB.length();
			}
		}
		DynamicKey.staSignatureLib = LIB;
		DynamicKey.staIndex = index;
	}

	@After
	public void restoreRealTable() {
		DynamicKey.staSignatureLib = realLib;
		DynamicKey.staIndex = realIndex;
	}

	private static String sign(Map<String, String> map, int row) {
		StringBuilder salt = new StringBuilder();
		for (int j : DynamicKey.staIndex[row]) {
			salt.append(LIB.charAt(j));
		}
		StringBuilder value = new StringBuilder();
		// Pairs are joined in map iteration order, which the LinkedHashMap from request() fixes as
		// user then time, giving "user张三time1700000000".
		for (Map.Entry<String, String> item : map.entrySet()) {
			value.append(item.getKey()).append(item.getValue());
		}
		return Md5Encrypt.md5(salt + value.toString() + salt);
	}

	private static Map<String, String> request() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("user", "张三");
		map.put("time", "1700000000");
		return map;
	}

	@Test
	public void acceptsASignOfAnyRowAndRefusesAChangedValue() {
		Map<String, String> first = request();
		// The sign is taken over a fresh map that has no "sign" entry.
		first.put("sign", sign(request(), 0));
		assertTrue(DynamicKey.isRightHttpUrl(first, "sign"));

		Map<String, String> last = request();
		// The last row being accepted as well as row 0 shows that any row of the table is tried.
		last.put("sign", sign(request(), DynamicKey.LENGTH_LOCAL_CACHE - 1));
		assertTrue(DynamicKey.isRightHttpUrl(last, "sign"));

		// Changing a signed value after signing must make the stored sign mismatch.
		last.put("time", "1700000001");
		assertFalse(DynamicKey.isRightHttpUrl(last, "sign"));
	}

	@Test
	public void refusesMissingMapKeyOrSign() {
		Map<String, String> signed = request();
		signed.put("sign", sign(request(), 0));
		assertFalse(DynamicKey.isRightHttpUrl(null, "sign"));
		assertFalse(DynamicKey.isRightHttpUrl(signed, null));
		assertFalse(DynamicKey.isRightHttpUrl(signed, ""));
		// A map that was never signed has no "sign" entry to check.
		assertFalse(DynamicKey.isRightHttpUrl(request(), "sign"));
	}
}
