/*
 * Checks the drawing parts with no GL: textures carry only a size, and batchers take a null
 * context and are never begun or ended. Each test draws into a batcher or steps a part, then reads
 * the values that it wrote. Results are checked against worked numbers for the sprite corners,
 * font cells, path alphas, star motion and smoke.
 */
package com.bralenia.wallpapers.NorthernLights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the parts that the scene is drawn with. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest
{
	/**
	 * A width and height are all that TextureRegion reads, so no GL name is needed.
	 */
	static Texture texture(int width, int height)
	{
		Texture texture = new Texture();
		texture.width = width;
		texture.height = height;
		return texture;
	}

	@Test
	public void spriteIsOffsetTurnedFlippedAndColoured()
	{
		// Pixels 64..128 of 256 across give u 0.25..0.5, and rows 0..64 of 128 give v 0..0.5.
		TextureRegion region = new TextureRegion(texture(256, 128), 64, 0, 64, 64);
		SpriteBatcher batcher = new SpriteBatcher(null, 2, true);
		// 2 by 4, centred 1 to the right of (1, 2), turned 90 degrees: its corners turn about (1, 2).
		batcher.drawSprite(1, 2, 3, 0.5f, 0.5f, 0.5f, 0.4f, 2, 4, 1, 0, 90, region);
		// The first vertex, bottom-left, is at (3, 2, 3), with its colour, u1 0.25 and v2 0.5.
		float[] first = Arrays.copyOfRange(batcher.verticesBuffer, 0, 9);
		assertArrayEquals(new float[] { 3, 2, 3, 0.5f, 0.5f, 0.5f, 0.4f, 0.25f, 0.5f }, first, 0.0001f);
		// The third vertex, top-right, has local corner (2, 2); turned 90 degrees about (1, 2),
		// that is (-1, 4).
		assertEquals(-1, batcher.verticesBuffer[18], 0.0001f);
		assertEquals(4, batcher.verticesBuffer[19], 0.0001f);

		// A negative height puts the region's bottom edge on top.
		SpriteBatcher plain = new SpriteBatcher(null, 1, false);
		plain.drawSprite(0, 0, 0, 1, -1, 0, 0, 0, region);
		// A height of -1 puts the bottom-left corner at y 0.5, still with v2 0.5.
		assertArrayEquals(new float[] { -0.5f, 0.5f, 0, 0.25f, 0.5f }, Arrays.copyOfRange(plain.verticesBuffer, 0, 5), 0.0001f);
	}

	@Test
	public void fontDrawsEachCharacterFromItsGridCell()
	{
		SpriteBatcher batcher = new SpriteBatcher(null, 2, false);
		// A 256-pixel texture, 16 glyphs to a row, each 16 pixels: 0.08 by 0.08 on screen.
		new Font(texture(256, 256), 0, 0, 16, 16, 16).drawText(batcher, "A!", -0.45f, 0.85f);
		assertEquals(2, batcher.numSprites);
		// 'A' is 65: column 1, row 4 of the grid; its left edge stands at x.
		assertArrayEquals(new float[] { -0.45f, 0.81f, 0, 0.0625f, 0.3125f }, Arrays.copyOfRange(batcher.verticesBuffer, 0, 5), 0.0001f);
		// The second quad starts 20 floats in, and its left edge is 0.08 further right: -0.37.
		assertEquals(-0.37f, batcher.verticesBuffer[20], 0.0001f);
	}

	@Test
	public void seedPathFadesTowardBothEnds()
	{
		// Tilt -10, turn 3, length 40, maxHeight 35 (3.5 units) and end alpha 0.1.
		SeedPath.shiftPaths(-10, 0, 3, 0, 0, 80, 80, 80, 40, 35, 0.1f, 0.02f, 0.01f);
		SeedPath path = new SeedPath();
		path.plant();
		SeedPath.SeedPoint[] points = path.seedPoints;
		int last = SeedPath.PATH_LENGTH - 1;
		assertEquals(0.1f, points[0].alpha, 0.0001f);
		assertEquals(0.1f, points[last].alpha, 0.0001f);
		// Point 14 of 29 gets 0.1 + 0.9 sin(14π/29), about 0.999.
		assertTrue(points[last / 2].alpha > 0.95f);
		// cos(-10°) cos(3°) is positive, so x grows from the first point to the last.
		assertTrue(points[0].x < points[last].x);
		for (SeedPath.SeedPoint point : points)
			assertTrue(point.currHeight >= 0 && point.currHeight <= 3.5f);
	}

	@Test
	public void shootingStarFliesFadesAndEnds()
	{
		ShootingStar2 star = new ShootingStar2();
		assertTrue(star.isFinished);
		star.setStar(0, 1, -90, 0.2f, 1);
		star.update(0.5f);
		assertFalse(star.isFinished);
		// Straight down at 0.2 a second for 0.5 s: y falls from 1 to 0.9.
		assertEquals(0.9f, star.y, 0.0001f);
		assertEquals(0, star.x, 0.0001f);
		assertEquals(1 - NorthernLights.DECAY_RATE * 0.5f, star.alpha, 0.0001f);
		star.update(0.6f);
		// y is still about 0.78 here, so alpha has run out.
		assertTrue(star.isFinished);

		star.setStar(0, -0.95f, -90, 1, 1);
		star.update(0.1f);
		// y reaches -1.05, below the screen, while alpha is still high.
		assertTrue(star.isFinished);
	}

	@Test
	public void smokeRisesFadesAndStartsAgain()
	{
		// It rises 0.3 at 0.003 a frame, so a cycle takes 100 frames, and 200 frames see at least
		// one restart.
		Smoke smoke = new Smoke(0.38f, 0.08f, 0.3f, 0.003f, 0.01f);
		int restarts = 0;
		for (int frame = 0; frame < 200; frame++)
		{
			float y = smoke.y;
			smoke.update();
			// Only a restart lowers y.
			if (smoke.y < y)
				restarts++;
			assertTrue(smoke.y >= 0.08f && smoke.y < 0.38f);
			assertEquals(1 - (smoke.y - 0.08f) / 0.3f, smoke.alpha, 0.0001f);
			assertTrue(Math.abs(smoke.x - 0.38f) <= 0.01f);
		}
		assertTrue(restarts >= 1);
	}
}
