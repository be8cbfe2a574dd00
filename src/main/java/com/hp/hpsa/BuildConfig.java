package com.hp.hpsa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
