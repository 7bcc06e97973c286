/*
 * Derives a build number from the fourth line of the .svn/entries file under the given path, or,
 * if that file is missing, from the first line of a "buildnumber" classpath resource. Any failure,
 * including non-numeric text, gives 0.
 */
package pipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is responsible for reading SVN records to deduce build numbers.
 *
 */
public class SVNRecordsReader
{
	public static int readBuildNumber(String path)
	{
		int build_number = 0;
		String line = null;
		String filepath = path + "/.svn/entries";

		try
		{
			if (new File(filepath).exists())
			{
				BufferedReader in = new BufferedReader(new FileReader(filepath));
				// Only the last line read, the fourth, is kept; earlier lines are skipped.
				for (int i = 0; i < 4; i++)
				{
					line = in.readLine();
				}
				in.close();
				if (line.length() > 0)
				{
					build_number = Integer.valueOf(line);
				}
			}
			else
			{
				ClassLoader classLoader = SVNRecordsReader.class.getClassLoader();
				// This path is used when no entries file exists.
				InputStream stream = classLoader.getResourceAsStream("buildnumber");
				if (stream != null)
				{
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
					line = streamReader.readLine();
					streamReader.close();
					if (line != null && line.length() > 0)
					{
						build_number = Integer.valueOf(line);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return build_number;
	}
}
