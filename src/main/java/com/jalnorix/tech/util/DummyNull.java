/*
 * One shared instance; the private constructor keeps it the only one.
 */
package com.jalnorix.tech.util;

/**
 * Sentinel that stands for null where Unity cannot take a real null.
 */
public final class DummyNull
{
	public static final DummyNull dummyNull = new DummyNull();
	
	private DummyNull()
	{
	}
}
