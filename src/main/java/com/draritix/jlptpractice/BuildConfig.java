package com.draritix.jlptpractice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
