package com.pelsaria.ai;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
