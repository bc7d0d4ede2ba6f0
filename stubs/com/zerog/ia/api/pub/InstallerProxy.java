// Stand-in for InstallAnywhere's custom code API (com.zerog.ia.api.pub): the installer given to an action.
// Variables are kept in a map; substitute replaces each $NAME$ by the value of variable NAME, and a
// $NAME$ with no such variable stays as it is. getLogOutput writes to standard output; its writeUTF
// prints the text (without the length prefix that DataOutputStream would write).
package com.zerog.ia.api.pub;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installer, as a custom action sees it: its variables and its log.
 */
public class InstallerProxy
{
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

	private final Map<String, Object> variables = new HashMap<String, Object>();

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	public Object getVariable(String name)
	{
		return variables.get(name);
	}

	/**
	 * Returns the variable as text, or null when it is not set.
	 */
	public String getValue(String name)
	{
		Object value = variables.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * Replaces each $NAME$ by the value of variable NAME; unknown names stay as they are.
	 */
	public String substitute(String text)
	{
		if (text == null)
		{
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Object value = variables.get(m.group(1));
			String replacement = value == null ? m.group() : value.toString();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Returns the installer's log, which writes to standard output.
	 */
	public DataOutput getLogOutput()
	{
		return new LogOutput(System.out);
	}

	private static class LogOutput implements DataOutput
	{
		private final PrintStream out;
		private final DataOutputStream data;

		LogOutput(PrintStream out)
		{
			this.out = out;
			this.data = new DataOutputStream(out);
		}

		public void write(int b) throws IOException
		{
			data.write(b);
		}

		public void write(byte[] b) throws IOException
		{
			data.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			data.write(b, off, len);
		}

		public void writeBoolean(boolean v) throws IOException
		{
			data.writeBoolean(v);
		}

		public void writeByte(int v) throws IOException
		{
			data.writeByte(v);
		}

		public void writeShort(int v) throws IOException
		{
			data.writeShort(v);
		}

		public void writeChar(int v) throws IOException
		{
			data.writeChar(v);
		}

		public void writeInt(int v) throws IOException
		{
			data.writeInt(v);
		}

		public void writeLong(long v) throws IOException
		{
			data.writeLong(v);
		}

		public void writeFloat(float v) throws IOException
		{
			data.writeFloat(v);
		}

		public void writeDouble(double v) throws IOException
		{
			data.writeDouble(v);
		}

		public void writeBytes(String s) throws IOException
		{
			data.writeBytes(s);
		}

		public void writeChars(String s) throws IOException
		{
			data.writeChars(s);
		}

		public void writeUTF(String s) throws IOException
		{
			out.print(s);
			out.flush();
		}
	}
}
