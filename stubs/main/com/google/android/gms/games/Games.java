package com.google.android.gms.games;

/**
 * Stand-in for Google Play games services' Games: only the API that a client is built for.
 */
public final class Games {
	/**
	 * A plain Object here; the library's is an Api.
	 */
	public static final Object API = new Object();
}
