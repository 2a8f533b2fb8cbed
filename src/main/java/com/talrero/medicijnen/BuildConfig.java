package com.talrero.medicijnen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
