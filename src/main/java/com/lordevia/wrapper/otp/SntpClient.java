/*
 * Fetches the time from an NTP server over UDP. A timeout of five seconds applies, and the host
 * and port come from properties with defaults. It returns the server's transmit timestamp. The
 * finally block closes the socket whether the query succeeds or throws IOException.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Asks an NTP server for the time. The system properties sntp.host and sntp.port name the server.
 */
public class SntpClient 
{
	public static Date getDate() throws IOException
	{
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofSeconds(5));
		try
		{
			client.open();
			InetAddress host = InetAddress.getByName(System.getProperty("sntp.host", "pool.ntp.org"));
			return client.getTime(host, Integer.getInteger("sntp.port", 123)).getMessage().getTransmitTimeStamp().getDate();
		}
		finally
		{
			client.close();
		}
	}
}
