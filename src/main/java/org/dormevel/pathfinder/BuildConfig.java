package org.dormevel.pathfinder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
