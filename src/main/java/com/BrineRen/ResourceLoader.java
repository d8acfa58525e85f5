package com.BrineRen;

import java.io.InputStream;

public final class ResourceLoader {
	/**
	 * The resource's stream from the MIDlet's jar, or null when it is missing.
	 */
	public static InputStream open(String name) {
		return ResourceLoader.class.getResourceAsStream(name);
	}
}
