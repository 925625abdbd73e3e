package com.bralenia.wallpapers.NorthernLights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric stands in for Android's wallpaper host. It finds the wallpaper through the
 * manifest, makes the service and an engine, gives the engine a surface, shows it and steps the
 * frames that it posts on the main looper. The GL calls of each frame are logged under "GL10".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost
{
	NorthernLights service;
	NorthernLights.mEngine engine;
	/** The GL calls of the first frame, which onSurfaceChanged draws. */
	List<String> firstFrame;

	WallpaperHost start(int width, int height)
	{
		return service().show(width, height);
	}

	/** Ends the wallpaper running before, finds the wallpaper service through the manifest and makes it. */
	WallpaperHost service()
	{
		if (engine != null)
		{
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
			engine.onDestroy();
		}
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		try
		{
			service = (NorthernLights) Robolectric.setupService(Class.forName(found.get(0).serviceInfo.name).asSubclass(WallpaperService.class));
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		return this;
	}

	/** Makes an engine, gives it a surface of that size and shows it. */
	WallpaperHost show(int width, int height)
	{
		ShadowLog.clear();
		engine = (NorthernLights.mEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		firstFrame = glCalls();
		engine.onVisibilityChanged(true);
		return this;
	}

	/** Runs the next task on the main looper, the next frame if one is posted, and gives its GL calls. */
	List<String> frame()
	{
		ShadowLog.clear();
		if (!shadowOf(Looper.getMainLooper()).isIdle())
			shadowOf(Looper.getMainLooper()).runOneTask();
		return glCalls();
	}

	/** Hands a touch to the engine, as Android does only while the engine takes touches. */
	void touch(MotionEvent event)
	{
		if ((ReflectionHelpers.<Integer>getField(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0)
			engine.onTouchEvent(event);
	}

	/** The assets that the wallpaper logged loading since the log was last cleared. */
	static List<String> loads()
	{
		return ShadowLog.getLogsForTag("RYAN").stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith("Loading bitmap ")).map(msg -> msg.substring(15)).toList();
	}

	static List<String> glCalls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GL10"))
			calls.add(item.msg);
		return calls;
	}

	/** A frame in short: O and F for each orthographic and perspective pass, then each batch's quads. */
	static String passes(List<String> calls)
	{
		StringBuilder text = new StringBuilder();
		for (String call : calls)
		{
			if (call.startsWith("glOrthof"))
				text.append(" O");
			else if (call.startsWith("glFrustumf"))
				text.append(" F");
			else if (call.startsWith("glDrawElements"))
				text.append(' ').append(Integer.parseInt(call.split("[(,]")[2].trim()) / 6);
		}
		return text.toString().trim();
	}

	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		System.out.println("--- frame 1: surface created and changed to 480x800 ---");
		start(480, 800);
		assertEquals(List.of("loading.png", "northernLightsBkg_3_3c.png"), loads());
		assertTrue(firstFrame.contains("glBindTexture(3553, 3)"));
		for (int i = 2; i <= 3; i++)
		{
			System.out.println("--- frame " + i + " ---");
			List<String> calls = frame();
			Log.d("HOST", "frame " + i + ", passes and quads: " + passes(calls));
			assertTrue(passes(calls).contains("F 150 O"));
		}
		ShadowLog.stream = null;
	}
}
