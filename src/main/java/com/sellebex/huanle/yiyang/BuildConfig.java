package com.sellebex.huanle.yiyang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
