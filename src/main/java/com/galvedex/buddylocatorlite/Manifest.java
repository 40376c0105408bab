/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galvedex.buddylocatorlite;

public final class Manifest {

	public final static class permission {
		public static final String C2D_MESSAGE = "com.galvedex.buddylocatorlite.permission.C2D_MESSAGE";

	}
}
