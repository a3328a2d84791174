/*
 * Checks VersionInfo.parseBuildTimestamp: a timestamp that names UTC is read in UTC even when the
 * default zone is different, the unreplaced placeholder gives the current time, and a value with
 * no time part fails. A missing property file must also raise a RuntimeException.
 */
package com.beldetia.version;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionInfoTest {

	@Test
	void buildTimestampKeepsItsZoneAndThePlaceholderMeansNow() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is moved away from UTC so that a parser ignoring the zone suffix would
		// produce a different instant; it is restored in the finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Date d = VersionInfo.parseBuildTimestamp("2014-12-01 10:00:00 UTC");
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertEquals("2014-12-01 10:00:00", utc.format(d));
		} finally {
			TimeZone.setDefault(zone);
		}
		long before = System.currentTimeMillis();
		assertTrue(VersionInfo.parseBuildTimestamp("@build.timestamp@").getTime() >= before);
		assertThrows(RuntimeException.class, () -> VersionInfo.parseBuildTimestamp("2014-12-01"));
	}

	@Test
	void aMissingPropertyFileFails() {
		assertThrows(RuntimeException.class, () -> VersionInfo.readPropertyFile("no-such.properties"));
	}
}
