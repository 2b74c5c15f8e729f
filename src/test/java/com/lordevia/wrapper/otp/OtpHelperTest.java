/*
 * Tests OtpHelper against an independent TOTP computation. The times and codes main prints are
 * parsed back and recomputed. The online code must equal one computed from the NTP time, rounded
 * to the minute, read just before or just after the call. The offline code must equal one computed
 * from the device clock, and an NTP port with no server must raise IOException.
 */
package com.lordevia.wrapper.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

/**
 * Needs the NTP stand-in, which stubs/run.sh starts.
 */
public class OtpHelperTest
{
	static String password(String secret, Date date) throws Exception
	{
		// Zero-pads to six digits, since the generator returns an int and a code may begin with 0.
		return String.format("%06d", new TimeBasedOneTimePasswordGenerator().generateOneTimePassword(new SecretKeySpec(secret.getBytes(), "AES"), date));
	}

	static String onlinePassword(String secret, Date ntpTime) throws Exception
	{
		// Rounds to the nearest minute, so 12:00:31 becomes 12:01:00.
		return password(secret, DateUtils.round(ntpTime, Calendar.MINUTE));
	}

	@Test
	public void mainPrintsTheTimeAndBothPasswords() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			OtpHelper.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// Note the two spaces after "Future password:", which main's output must match.
		Matcher lines = Pattern.compile("Now: (.*)\nLater: (.*)\nCurrent password: (\\d{6})\nFuture password:  (\\d{6})\n").matcher(printed.toString());
		assertTrue(printed.toString(), lines.find());
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		Date now = format.parse(lines.group(1)), later = format.parse(lines.group(2));
		// The second printed time must be exactly one minute after the first.
		assertEquals(60000, later.getTime() - now.getTime());
		assertEquals(password("samplekey", now), lines.group(3));
		assertEquals(password("samplekey", later), lines.group(4));
	}

	@Test
	public void onlinePasswordIsForTheNtpMinute() throws Exception
	{
		Date before = SntpClient.getDate();
		String otp = OtpHelper.generateOtp("secret");
		Date after = SntpClient.getDate();
		// Sampling before and after covers a minute boundary crossed during the call.
		assertTrue(otp, otp.equals(onlinePassword("secret", before)) || otp.equals(onlinePassword("secret", after)));
	}

	@Test
	public void offlinePasswordFollowsTheDeviceClock() throws Exception
	{
		long before = System.currentTimeMillis();
		String otp = OtpHelper.generateOtpOffline("secret");
		long after = System.currentTimeMillis();
		assertTrue(otp, otp.equals(password("secret", new Date(before))) || otp.equals(password("secret", new Date(after))));
	}

	@Test(expected = IOException.class)
	public void onlinePasswordFailsWithoutAnNtpServer() throws Exception
	{
		String port = System.getProperty("sntp.port");
		// No NTP server answers on this port, so the query times out and throws IOException.
		System.setProperty("sntp.port", "9");
		try
		{
			OtpHelper.generateOtp("secret");
		}
		finally
		{
			System.setProperty("sntp.port", port);
		}
	}
}
