package com.game.choaswar.uc;

// Auto-generated file

public final class Manifest {

	/** Permissions declared in the AndroidManifest (uses-permission). Can be used in {@link android.content.Context#checkCallingOrSelfPermission}. */	
    public final static class permission {

        /**
         * Custom permission name. It has to match the uses-permission entry in the manifest.
         */
        public static final java.lang.String JPUSH_MESSAGE = "com.game.choaswar.uc.permission.JPUSH_MESSAGE";
    }
}
