/*
 * Holds one application Context for the process and offers static shortcuts to its package,
 * resources, system services, preferences, date formats and directories. setApplication must run
 * before any other call, since every accessor reaches the context through getApplicationContext,
 * which throws IllegalStateException while it is unset. The field is volatile, so a context set on
 * one thread is seen by the others.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.text.DateFormat;

public final class ContextProvider {
	@SuppressLint("StaticFieldLeak")
	private static volatile Context appContext;

	/**
	 * Stores the application-level context rather than the passed Application itself; a second
	 * call replaces the stored context.
	 */
	public static void setApplication(final Application application) {
		synchronized (ContextProvider.class) {
			appContext = application.getApplicationContext();
		}
	}

	public static String getPackageName() {
		return getApplicationContext().getPackageName();
	}

	public static PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	/**
	 * The cast is unchecked: the caller's target type picks T, and a mismatch surfaces as
	 * ClassCastException where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(final String name) {
		return (T) getApplicationContext().getSystemService(name);
	}

	public static Intent registerReceiver(final BroadcastReceiver receiver,
		final IntentFilter filter) {
		return getApplicationContext().registerReceiver(receiver, filter);
	}

	public static String getString(final int stringResId) {
		return getApplicationContext().getString(stringResId);
	}

	public static String getQuantityString(final int pluralsResId, final int quantity,
		final Object... formatArgs) {
		return getResources().getQuantityString(pluralsResId, quantity, formatArgs);
	}

	public static int getInteger(final int integerResId) {
		return getResources().getInteger(integerResId);
	}

	public static AssetManager getAssets() {
		return getApplicationContext().getAssets();
	}

	public static Configuration getConfiguration() {
		return getResources().getConfiguration();
	}

	public static SharedPreferences getSharedPreferences(final String name, final int mode) {
		return getApplicationContext().getSharedPreferences(name, mode);
	}

	public static DateFormat getDateFormat() {
		return android.text.format.DateFormat.getDateFormat(getApplicationContext());
	}

	public static DateFormat getMediumDateFormat() {
		return android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
	}

	public static DateFormat getTimeFormat() {
		return android.text.format.DateFormat.getTimeFormat(getApplicationContext());
	}

	public static File getCacheDir() {
		return getApplicationContext().getCacheDir();
	}

	public static File getFilesDir() {
		return getApplicationContext().getFilesDir();
	}

	/**
	 * Shared by the resource-based accessors, so they fail the same way before setup.
	 */
	private static Resources getResources() {
		return getApplicationContext().getResources();
	}

	public static Context getApplicationContext() {
		// Reads the volatile field once into a local, so the null check and the return see the
		// same value.
		final Context result = appContext;

		if (result == null) {
			throw new IllegalStateException("Trying to access context before it has been set.");
		}

		return result;
	}
}
