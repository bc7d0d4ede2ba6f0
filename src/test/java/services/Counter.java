package services;

import java.io.Serializable;

/** A Serializable service: the JavaBeanAdapter keeps it in the session. */
public class Counter implements Serializable
{
	private int count;

	public int next()
	{
		// The count starts at 0, so the first call gives 1. It grows only while the same instance
		// lives on.
		return ++count;
	}
}
