package util;

import java.io.InputStream;

import net.iharder.Base64;

public class JarHelper 
{
	public static String encodeFromStream(InputStream is) 
	{ 
		String encodedData = null; 
		try
		{
			// Reads only as many bytes as available() reports, in one read call. Returns null if
			// an exception occurs.
			byte[] rawdata = new byte[is.available()];
			is.read(rawdata);
			encodedData = Base64.encodeBytes(rawdata);
		}
		catch(Exception ex)
		{
			System.err.println("Exception!");
		}
		return encodedData; 
	} 

}
