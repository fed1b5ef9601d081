/*
 * Returns null for null, empty or whitespace-only text and otherwise delegates to Md5Encrypt.md5;
 * main prints the result applied twice.
 */
package org.welmemex.util.encrypt;

import org.apache.commons.lang.StringUtils;

/**
 * MD5工具类
 */
public class MD5Util {
	/**
	 * md5 加密
	 */
	public static final String md5(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		return Md5Encrypt.md5(text);
	}

	public static void main(String[] args) {
		System.out.println(MD5Util.md5(md5("888888")));
	}
}
