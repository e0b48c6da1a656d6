package com.ralrivio.food;

public final class Manifest {
	public static final class permission {
		/**
		 * Full permission name, prefixed with the app package com.ralrivio.food.
		 */
		public static final String C2D_MESSAGE = "com.ralrivio.food.permission.C2D_MESSAGE";
	}
}
