/*
 * Logs each call so tests can check what reached the engine and in what order; step, called every
 * frame, logs nothing.
 */
package com.alnetia.tf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Stand-in for the Java face of the native game engine, which is not part of this project.
 * Each call but step logs itself under the tag "JNILib", so that a run shows what the engine
 * was handed.
 */
public class JNILib
{
	public static Application app = null;
	public static Context context = null;
	public static ViewGroup root = null;
	public static Handler main_handler = null;
	public static final Object inputLock = new Object();

	private static void log(String call)
	{
		Log.i("JNILib", call);
	}

	public static void setPackageName(String name)
	{
		log("setPackageName " + name);
	}

	public static void init(String apkPath)
	{
		log("init " + apkPath);
	}

	public static void resize(int width, int height)
	{
		log("resize " + width + " " + height);
	}

	public static void step()
	{
	}

	public static void onStart()
	{
		log("onStart");
	}

	public static void onRestart()
	{
		log("onRestart");
	}

	public static void onResume()
	{
		log("onResume");
	}

	public static void onPause()
	{
		log("onPause");
	}

	public static void onStop()
	{
		log("onStop");
	}

	public static void onDestroy()
	{
		log("onDestroy");
	}

	public static void keyPress(int key)
	{
		log("keyPress " + key);
	}
}
