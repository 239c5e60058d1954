/*
 * A synchronized counter whose first value is 1; it starts again with each process.
 */
package com.mivorio.dev377547.app795739;

/**
 * Request codes for PendingIntents, each one new within the process.
 */
public class IdGenerator {

	private static int lastId;

	public static synchronized int next() {
		return ++lastId;
	}
}
