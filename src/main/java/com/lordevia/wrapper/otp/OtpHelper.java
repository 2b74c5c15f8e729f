/*
 * Produces six-digit time-based one-time passwords from a shared secret string. The secret's bytes
 * in the default charset become the key for the eatthepath TOTP generator. generateOtp takes its
 * time from SntpClient and rounds it to the nearest minute, so two devices with clocks a little
 * apart get the same code. generateOtpOffline uses the device clock as it is. main prints the
 * current and next-minute codes for a fixed sample secret.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.DateUtils;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

public class OtpHelper 
{

	
	/**
	 * Demo entry point: prints the rounded network time, the time one minute later, and the codes
	 * for both.
	 */
	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException 
	{
	    TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
	    KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
	    String keyString = "samplekey";
		byte[] keyByte = keyString.getBytes();
		keyGenerator.init(512);
	    Key secretKey = new SecretKeySpec( keyByte, "AES");
	    Date now = DateUtils.round(SntpClient.getDate(), Calendar.MINUTE);
	    // now is already on a minute boundary, so adding 60 000 ms and rounding again gives
	    // exactly the next minute.
	    Date later = DateUtils.round(new Date(now.getTime() + (60*1000)), Calendar.MINUTE);
	    System.out.println("Secret Key : " + secretKey .getEncoded());
	    System.out.println("Now: " + now.toString());
	    System.out.println("Later: " + later.toString());
	    System.out.format("Current password: %06d\n", totp.generateOneTimePassword(secretKey, now));
	    System.out.format("Future password:  %06d\n", totp.generateOneTimePassword(secretKey, later));
	    
	}
	
	/**
	 * Needs network access for the SNTP time; the IOException from SntpClient is passed on to the
	 * caller.
	 */
	public static String generateOtp(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException
	{
		TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
	    KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
		byte[] keyByte = secret.getBytes();
		keyGenerator.init(512);
	    Key secretKey = new SecretKeySpec( keyByte, "AES");
	    // DateUtils.round goes to the nearest minute: 12:00:29 becomes 12:00:00 and 12:00:30
	    // becomes 12:01:00, so the code for a given minute is also produced up to 30 s before that
	    // minute starts.
	    Date now = DateUtils.round(SntpClient.getDate(), Calendar.MINUTE);
	    System.out.println("Secret Key : " + secretKey .getEncoded());
	    System.out.println("Now: " + now.toString());
	    
	    String otpString = String.valueOf(totp.generateOneTimePassword(secretKey, now));
	    // Left-pad the password to six digits
	    while(otpString.length() < 6)
	    {
	    	// The generator returns an int, so leading zeros are lost; for example 4217 becomes
	    	// "004217".
	    	otpString = "0" + otpString;
	    }
	    
	    return otpString;
	}

	/**
	 * Same as generateOtp but needs no network; the result depends on the device clock being
	 * correct.
	 */
	public static String generateOtpOffline(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException
	{
		TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
	    KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
		byte[] keyByte = secret.getBytes();
		keyGenerator.init(512);
	    Key secretKey = new SecretKeySpec( keyByte, "AES");
	    // The time is not rounded here, so near a time-step boundary this can give a different
	    // code than generateOtp for the same moment.
	    Date now = new Date(System.currentTimeMillis());
	    System.out.println("Secret Key : " + secretKey .getEncoded());
	    System.out.println("Now: " + now.toString());

	    String otpString = String.valueOf(totp.generateOneTimePassword(secretKey, now));
	    // Left-pad the password to six digits
	    while(otpString.length() < 6)
	    {
	    	otpString = "0" + otpString;
	    }
	    
	    return otpString;
	}


}
