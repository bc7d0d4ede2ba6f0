/*
 * Keeps a single-line code in a file at a fixed path chosen by operating system, and converts
 * millisecond timestamps to and from that code by swapping the 32-bit halves and XORing with
 * MAGIC. Read and write failures are swallowed, so callers only see a null code or a file that was
 * not written.
 */
package bririria.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class InstallHelper {
	
	/**
	 * As an int literal with its high bit set, this is sign-extended when widened to long, so the
	 * XOR changes all 64 bits.
	 */
	static final long MAGIC = 0xcafecafe;
	
	public static String loadCode()
	{
		String code = null;
		
		try
		{
			File _hiddenFile = getHiddenFile();
			BufferedReader br = new BufferedReader(new FileReader(_hiddenFile));
			String line = br.readLine();
			// A missing, unreadable or blank-first-line file leaves the result null.
			if (line != null && line.length() > 0)
			{
				code = line.trim();
			}
		}
		catch (Throwable t)
		{
		}
		
		return code;
	}
	
	static void storeCode(String code)
	{
		try
		{
			// An existing file is overwritten with just the code.
			if (code != null)
			{
			File _hiddenFile = getHiddenFile();
			if (_hiddenFile != null && !_hiddenFile.exists())
			{
				_hiddenFile.createNewFile();
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(_hiddenFile));
			bw.write(code);
			bw.close();
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	private static File getHiddenFile()
	{
		File _hiddenFile = null;
		String os = System.getProperty("os.name");
		// Matches any os.name starting with "Windows", in any case.
		boolean isWindows = os.trim().toUpperCase().startsWith("WINDOWS");
		if(isWindows)
			_hiddenFile = new File("c:\\Program Files\\prmf4546.bin");
		else
			_hiddenFile = new File("/etc/.prmf4546.bin");
		
		return _hiddenFile;
	}
	
	static final Date decodeDate(long code){
		Date d = null;
		// Zero is treated as "no code" and gives null.
		if (code != 0){
			code = MAGIC ^ code;
			// swap the two 32-bit halves back
			long time = (code << 32) | (code >>> 32);
			d = new Date(time);
		}
		return d;
	}

	static long encodeDate(long time){
		return MAGIC ^ (((time>>>32) | (time<<32)));
	}

	
	

}
