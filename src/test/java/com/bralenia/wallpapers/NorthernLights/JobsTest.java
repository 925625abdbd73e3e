/*
 * Starts the wallpaper the way Android does, through WallpaperHost, then checks what it loads and
 * draws. A frame's GL calls are cut down to a pass string: "O 1 F 150 O 40 1" is an orthographic
 * pass with one batch of 1 quad, a perspective pass of 150 quads, then an orthographic pass with
 * batches of 40 and 1. Each test sets its preferences before host.start or between frames. It then
 * compares asset loads, pass strings, vertex data or uploaded pixels.
 */
package com.bralenia.wallpapers.NorthernLights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The wallpaper's jobs, run through the host as Android runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowWallpaperEngine.class, JobsTest.ShadowGLUtils.class })
public class JobsTest
{
	/** Keeps the centre pixel of each lights' atlas that is uploaded. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils
	{
		/**
		 * Static, so it holds the last atlas uploaded by any engine; later tests read it after
		 * their own start.
		 */
		static int atlasPixel;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
		{
			// Only a 256 by 128 bitmap counts as the lights' atlas; other uploads leave atlasPixel
			// alone. Nothing is uploaded either way.
			if (bitmap.getWidth() == 256 && bitmap.getHeight() == 128)
				atlasPixel = bitmap.getPixel(128, 64);
		}
	}

	// JUnit makes a new instance for each test, so each test gets a host of its own.
	final WallpaperHost host = new WallpaperHost();
	SharedPreferences prefs;

	// Twinkling stars and chance shooting stars would add batches at random and change the pass
	// strings, so they start off. Preview is off, so each engine acts as the running wallpaper.
	@Before
	public void quietScene()
	{
		ShadowWallpaperEngine.preview = false;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(NorthernLights.SHARED_PREFS_NAME, 0);
		prefs.edit().putBoolean("twinkle", false).putBoolean("shooting_star", false).commit();
	}

	@Test
	public void eachThemeDrawsItsSceneInPortraitAndLandscape()
	{
		// Theme n loads images[n - 1] after the loading screen.
		String[] images = { "northernLightsBkg_2_2f.png", "northernLightsBkg_3_3c.png", "northernLightsBkg_4_4b.png", "northernLightsBkg_5_2.png" };
		// background, the sprite of theme 3 in portrait, aurora in perspective, smoke, foreground
		String[] portrait = { "O 1 F 150 O 40 1", "O 1 F 150 O 2", "O 2 1 F 180 O 8", "O 2 F 180 O 1" };
		// The same strings as in portrait, except that theme 3 has no single-quad batch before its
		// perspective pass.
		String[] landscape = { "O 1 F 150 O 40 1", "O 1 F 150 O 2", "O 2 F 180 O 8", "O 2 F 180 O 1" };
		for (int theme = 1; theme <= 4; theme++)
		{
			prefs.edit().putString("background", String.valueOf(theme)).commit();
			// start ends the earlier engine and makes a new service, so each theme reads the
			// preference from a fresh start.
			host.start(480, 800);
			assertEquals(List.of("loading.png", images[theme - 1]), WallpaperHost.loads());
			assertEquals(theme, host.engine.mRenderer.backgroundTexture.backgroundNumber);
			assertEquals(portrait[theme - 1], WallpaperHost.passes(host.frame()));
			// A second fresh start of the same theme, now in landscape.
			host.start(800, 480);
			assertEquals(landscape[theme - 1], WallpaperHost.passes(host.frame()));
		}
	}

	@Test
	public void auroraIsPlantedInViewAndMovesWithTheSettings() throws InterruptedException
	{
		// For each theme, the eye's x, y, z and then the point it looks at, as setLookAtM takes
		// them, with up along y.
		float[][] cameras = { { 0, 0, 25, 0, 2, 10 }, { 0, 1, 25, 0, 2, 10 }, { 0, 0, 25, 0, 0, 20 }, { 0, 0, 25, 0, 0, 20 } };
		for (int theme = 1; theme <= 4; theme++)
			for (float ratio : new float[] { 0.6f, 1.67f })
			{
				prefs.edit().putString("background", String.valueOf(theme)).commit();
				host.start(ratio < 1 ? 480 : 800, ratio < 1 ? 800 : 480);
				float[] c = cameras[theme - 1], projection = new float[16], view = new float[16], both = new float[16], at = new float[4];
				// The frustum takes the surface's aspect ratio, near 0.5 and far 30.
				Matrix.frustumM(projection, 0, -ratio, ratio, -1, 1, 0.5f, 30);
				Matrix.setLookAtM(view, 0, c[0], c[1], c[2], c[3], c[4], c[5], 0, 1, 0);
				Matrix.multiplyMM(both, 0, projection, 0, view, 0);
				int inside = 0;
				for (SeedPath path : host.engine.mRenderer.seedPath)
					for (SeedPath.SeedPoint point : path.seedPoints)
					{
						Matrix.multiplyMV(at, 0, both, 0, new float[] { point.x, point.y, point.z, 1 }, 0);
						// A point is in view when its clip coordinates x, y and z all lie within
						// plus or minus w.
						if (Math.abs(at[0]) <= at[3] && Math.abs(at[1]) <= at[3] && Math.abs(at[2]) <= at[3])
							inside++;
					}
				// More than half the points of MAX_PATHS full paths must be in view.
				assertTrue("theme " + theme + " ratio " + ratio + ": " + inside, inside > NorthernLights.MAX_PATHS * SeedPath.PATH_LENGTH / 2);
			}

		// lights_density sets the paths drawn, light_texture the atlas region that they use.
		prefs.edit().putString("background", "2").putInt("lights_density", 6).putInt("light_texture", 3).commit();
		// This frame lets the scene take up the new settings; the next frame is the one checked.
		host.frame();
		assertTrue(WallpaperHost.passes(host.frame()).contains("F 240 O"));
		SpriteBatcher batcher = host.engine.mRenderer.batcher;
		// With colour in the layout, floats 7 and 8 are the first vertex's u and v. Region 3 of
		// the 256 by 128 atlas therefore has its left edge at x 192 and its bottom at y 64.
		assertEquals(0.75f, batcher.verticesBuffer[7], 0);
		assertEquals(0.5f, batcher.verticesBuffer[8], 0);

		// A higher speed moves the heights further in the same time.
		float[] moved = new float[2];
		// Speed 0 first, then 50, on the same path.
		for (int speed = 0; speed < 2; speed++)
		{
			prefs.edit().putInt("speed", speed * 50).commit();
			SeedPath.SeedPoint[] points = host.engine.mRenderer.seedPath[0].seedPoints;
			float[] before = new float[points.length];
			for (int i = 0; i < points.length; i++)
				before[i] = points[i].currHeight;
			// The frame time comes from the clock, so real time must pass for the heights to move.
			Thread.sleep(50);
			host.frame();
			for (int i = 0; i < points.length; i++)
				moved[speed] += Math.abs(points[i].currHeight - before[i]) / host.service.deltaTime;
		}
		assertTrue(moved[1] > 2 * moved[0]);
	}

	@Test
	public void twinkleGivesAStarFieldMirroredOverWater() throws InterruptedException
	{
		prefs.edit().putBoolean("twinkle", true).putString("background", "3").commit();
		host.start(480, 800);
		// Against the plain theme 3 string "O 2 F 180 O 8", the background pass gains a batch of
		// 200, the stars drawn with their reflections, and a batch of 1.
		assertEquals("O 2 200 1 F 180 O 8", WallpaperHost.passes(host.frame()));
		StarField field = host.service.starField;
		float before = field.stars[0].alpha;
		// Real time lets the twinkle phase move on.
		Thread.sleep(100);
		host.frame();
		assertNotEquals(before, field.stars[0].alpha);
		for (StarField.Star star : field.stars)
		{
			// Every star stays within x -1..1 and y -0.2..1.0.
			assertTrue(Math.abs(star.y - 0.4f) <= 0.6f && Math.abs(star.x) <= 1);
			// Alpha is 0.5 + 0.5 sin(phase), so it stays within 0..1.
			assertTrue(star.alpha >= 0 && star.alpha <= 1);
		}

		prefs.edit().putString("background", "1").commit();
		host.frame();
		// Theme 1 has no water: the stars draw once, as 100 quads.
		assertEquals("O 1 100 F 150 O 40 1", WallpaperHost.passes(host.frame()));
	}

	@Test
	public void doubleTapAndChanceLaunchShootingStars()
	{
		prefs.edit().putString("background", "4").commit();
		host.start(480, 800);
		// Down at 0 ms, up at 150, down at 300, up at 450 make a double tap.
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)
			host.touch(MotionEvent.obtain(time, time + i * 150, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
		// The star and its reflection in the water.
		assertEquals("O 2 2 F 180 O 1", WallpaperHost.passes(host.frame()));

		prefs.edit().putBoolean("shooting_star", true).putString("background", "2").commit();
		host.start(480, 800);
		ShootingStar2 star = host.service.shootingStar;
		// Waits up to 5000 frames for the random launch.
		for (int frame = 0; frame < 5000 && star.isFinished; frame++)
			host.frame();
		assertFalse(star.isFinished);
		// In flight, no new star takes its place: it only falls.
		for (int frame = 0; frame < 1000 && !star.isFinished; frame++)
		{
			// Each frame in flight shows the background and the star, and the star's y never
			// rises.
			float y = star.y;
			assertEquals("O 1 1 F 150 O 2", WallpaperHost.passes(host.frame()));
			assertTrue(star.y <= y);
		}
	}

	@Test
	public void settingsAreReadAtStartAndFollowedLive()
	{
		prefs.edit().putString("background", "4").putInt("lights_density", 5).commit();
		host.start(480, 800);
		assertEquals(List.of("loading.png", "northernLightsBkg_5_2.png"), WallpaperHost.loads());
		// Density 5 draws 240 quads of aurora on theme 4.
		assertEquals("O 2 F 240 O 1", WallpaperHost.passes(host.frame()));

		prefs.edit().putInt("lights_density", 1).commit();
		// Density applies on the next frame, with nothing loaded again.
		assertEquals("O 2 F 120 O 1", WallpaperHost.passes(host.frame()));
		assertEquals(List.of(), WallpaperHost.loads());

		prefs.edit().putString("background", "1").commit();
		host.frame();
		// A new theme loads only its background, without the loading screen.
		assertEquals(List.of("northernLightsBkg_2_2f.png"), WallpaperHost.loads());
		assertEquals("O 1 F 90 O 40 1", WallpaperHost.passes(host.frame()));
	}

	@Test
	public void colorTurnsTheLightsHueLiveAndAfterARestart()
	{
		host.start(480, 800);
		// The atlas's centre pixel under the default colour.
		int colorZero = ShadowGLUtils.atlasPixel;
		prefs.edit().putInt("color", 90).commit();
		host.frame();
		int live = ShadowGLUtils.atlasPixel;
		assertNotEquals(colorZero, live);
		// Colour 90 gives the atlas turned by 270 degrees of hue.
		assertEquals(host.service.loadBitmapWithHue("plasmaAtlasCommon3o.png", 270).getPixel(128, 64), live);
		host.start(480, 800);
		// After a restart, the saved colour gives the same atlas as the live change.
		assertEquals(live, ShadowGLUtils.atlasPixel);
	}

	@Test
	public void scrollingMovesTheForeground()
	{
		prefs.edit().putString("background", "4").commit();
		host.start(480, 800);
		host.frame();
		float[] foreground = host.engine.mRenderer.batcher2d.verticesBuffer;
		float x = foreground[0];
		// Offset 0.5 with a step of 0.25 over 240 pixels moves the foreground's first vertex 0.1
		// to the left.
		host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
		host.frame();
		assertEquals(x - 0.1f, foreground[0], 0.0001f);
	}

	@Test
	public void hiddenWallpaperStopsAndPreviewKeepsDrawing()
	{
		host.start(480, 800);
		host.engine.onVisibilityChanged(false);
		// A hidden wallpaper posts no frame, so no GL calls are made.
		assertEquals(List.of(), host.frame());
		host.engine.onVisibilityChanged(true);
		assertFalse(host.frame().isEmpty());

		ShadowWallpaperEngine.preview = true;
		host.show(480, 800);
		// A second engine, in preview, over the same service.
		NorthernLights.mEngine preview = host.engine;
		preview.onVisibilityChanged(false);
		// A preview goes on drawing while hidden.
		assertFalse(host.frame().isEmpty());

		// Closing the preview releases its textures, and the running wallpaper reloads.
		ShadowLog.clear();
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		// Ending the preview's surface deletes three textures.
		assertEquals(3, WallpaperHost.glCalls().stream().filter(call -> call.startsWith("glDeleteTextures")).count());
		preview.onDestroy();
		ShadowWallpaperEngine.preview = false;
		host.frame();
		// The running wallpaper loads only its background again; theme 3 is the default.
		assertEquals(List.of("northernLightsBkg_3_3c.png"), WallpaperHost.loads());

		// A surface or engine ended before its renderer made any texture has nothing to release.
		NorthernLights.mEngine early = (NorthernLights.mEngine) host.service.onCreateEngine();
		// This engine never had onCreate or a surface, so ending it has no textures to delete and
		// must not throw.
		early.onSurfaceDestroyed(early.getSurfaceHolder());
		early.onDestroy();
	}

	@Test
	public void statsOverlayDrawsDelayAndFrameRate()
	{
		// Stats mode is set after the service is made and before the engine starts.
		host.service().service.STATS_MODE = true;
		host.show(480, 800);
		// Stats mode loads the font between the loading screen and the background.
		assertEquals(List.of("loading.png", "Fixedsys.bmp", "northernLightsBkg_3_3c.png"), WallpaperHost.loads());
		List<String> calls = host.frame();
		String text = "Delay: 20" + host.service.frameRateString + "FPS";
		// The last batch is the overlay text, one quad for each of its characters.
		assertTrue(WallpaperHost.passes(calls).endsWith("O 2 " + text.length()));
	}

	@Test
	public void loadBitmapWithHueTurnsOpaquePixelsAndClampsChannels()
	{
		NorthernLights service = host.service().service;
		Bitmap turned = service.loadBitmapWithHue("plasmaAtlasCommon3o.png", 180);
		// Red turned 180 degrees sends red below zero, clamped; alpha is kept.
		assertEquals(Color.argb(255, 0, 152, 153), turned.getPixel(128, 64));
		// A transparent pixel stays transparent.
		assertEquals(0, Color.alpha(turned.getPixel(0, 0)));
		// A full turn gives pure red back.
		assertEquals(Color.RED, service.loadBitmapWithHue("plasmaAtlasCommon3o.png", 360).getPixel(128, 64));
		assertThrows(RuntimeException.class, () -> service.loadBitmapWithHue("missing.png", 0));
	}

	@Test
	public void loadBitmapGivesTheAsset()
	{
		NorthernLights service = host.service().service;
		Bitmap loading = service.loadBitmap("loading.png");
		// The loading screen is 256 wide, with mid-grey at its centre.
		assertEquals(256, loading.getWidth());
		assertEquals(Color.rgb(128, 128, 128), loading.getPixel(128, 128));
		assertThrows(RuntimeException.class, () -> service.loadBitmap("missing.png"));
	}
}
