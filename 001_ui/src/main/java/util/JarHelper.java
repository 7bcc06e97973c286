/*
 * Reads an input stream to its end and returns its bytes as a Base64 string, or null if reading or
 * encoding fails.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.iharder.Base64;

public class JarHelper 
{
	public static String encodeFromStream(InputStream is) 
	{ 
		String encodedData = null; 
		try
		{
			// Reads the stream until its end. Returns null if
			// an exception occurs.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			// Only the n bytes actually read are copied, so a short final chunk adds no stale
			// bytes.
			while ((n = is.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			byte[] rawdata = buffer.toByteArray();
			encodedData = Base64.encodeBytes(rawdata);
		}
		catch(Exception ex)
		{
			System.err.println("Exception!");
		}
		return encodedData; 
	} 

}
