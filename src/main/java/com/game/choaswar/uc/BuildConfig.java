package com.game.choaswar.uc;

// Auto-generated file. Do not modify!
public final class BuildConfig {
    // This constant is {@code true} if the project is configured as 'debuggable'.
    public final static boolean DEBUG = false;
}
