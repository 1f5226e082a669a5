package com.dormeno.client;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
