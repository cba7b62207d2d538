package com.a9.cloudsearch.access.util;

import com.a9.cloudsearch.exception.CSInvalidArgumentException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the IP values of a policy condition.
 */
public class IpFormatter {

	private static final Pattern IP_PATTERN =
			Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?:/(\\d{1,2}))?");

	/**
	 * Accepts an IPv4 address (a.b.c.d) or CIDR block (a.b.c.d/n), octets 0 to 255 and n 0 to 32,
	 * and returns it.
	 * 
	 * @throws CSInvalidArgumentException for anything else
	 */
	public static String parse(String ip) throws CSInvalidArgumentException {
		Matcher m = IP_PATTERN.matcher(ip);
		if (!m.matches()) {
			throw new CSInvalidArgumentException("Invalid IP address or range: " + ip);
		}
		for (int i = 1; i <= 4; i++) {
			if (Integer.parseInt(m.group(i)) > 255) {
				throw new CSInvalidArgumentException("Invalid IP address octet in: " + ip);
			}
		}
		if (m.group(5) != null && Integer.parseInt(m.group(5)) > 32) {
			throw new CSInvalidArgumentException("Invalid IP range prefix in: " + ip);
		}
		return ip;
	}
}
