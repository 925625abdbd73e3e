package com.bralenia.wallpapers.NorthernLights;

/**
 * One curtain of the aurora: PATH_LENGTH points from left to right, each with a height that the
 * renderer stretches its sprite by. Paths are laid out by the last shiftPaths call.
 */
public class SeedPath
{
	/** Speed multiplier, kept equal to NorthernLights.WALLPAPER_SPEED. */
	public static int CONVERSION_FACTOR = 20;
	/** Water themes draw two sprites a point for up to 5 paths: 5 * 2 * 30 stays within 700. */
	public static final int PATH_LENGTH = 30;
	/** z of a path's middle before shiftPaths' z shift, 20 in front of the cameras at z 25. */
	static final float DEPTH = 5;

	static float tilt, y, turn, x, z, spreadX, spreadY, spreadZ, step, maxHeight, endAlpha, pulse, sway;

	public static class SeedPoint
	{
		public float x, y, z, alpha, currHeight;
		float baseX, targetX, targetHeight;
	}

	public SeedPoint[] seedPoints = new SeedPoint[PATH_LENGTH];

	/**
	 * Sets where and how the paths planted after this call lie.
	 *
	 * @param tilt      degrees a path climbs from left to right (negative: it falls)
	 * @param y         height of a path's middle
	 * @param turn      degrees a path turns away from the viewer from left to right
	 * @param x         sideways shift of a path's middle
	 * @param z         shift of a path's middle toward the viewer from z = DEPTH
	 * @param spreadX   each path's middle lies at random within this, in tenths of a unit, sideways
	 * @param spreadY   the same, up and down
	 * @param spreadZ   the same, in depth
	 * @param length    a path's length from end to end
	 * @param maxHeight heights move within 0..maxHeight tenths of a unit
	 * @param endAlpha  alpha at a path's two ends, rising to 1 in its middle
	 * @param pulse     units a second that heights move, for each unit of CONVERSION_FACTOR
	 * @param sway      units a second that points move sideways, for each unit of CONVERSION_FACTOR
	 */
	public static void shiftPaths(float tilt, float y, float turn, float x, float z, float spreadX, float spreadY, float spreadZ, float length, float maxHeight, float endAlpha, float pulse, float sway)
	{
		SeedPath.tilt = tilt;
		SeedPath.y = y;
		SeedPath.turn = turn;
		SeedPath.x = x;
		SeedPath.z = z;
		SeedPath.spreadX = spreadX / 10;
		SeedPath.spreadY = spreadY / 10;
		SeedPath.spreadZ = spreadZ / 10;
		SeedPath.step = length / (PATH_LENGTH - 1);
		SeedPath.maxHeight = maxHeight / 10;
		SeedPath.endAlpha = endAlpha;
		SeedPath.pulse = pulse;
		SeedPath.sway = sway;
	}

	/** Lays a new path, with random variation, where shiftPaths says. */
	public void plant()
	{
		float dx = (float) (Math.cos(Math.toRadians(tilt)) * Math.cos(Math.toRadians(turn))) * step;
		float dy = (float) Math.sin(Math.toRadians(tilt)) * step;
		float dz = (float) (-Math.cos(Math.toRadians(tilt)) * Math.sin(Math.toRadians(turn))) * step;
		float midX = x + (NorthernLights.rand.nextFloat() - 0.5f) * spreadX;
		float midY = y + (NorthernLights.rand.nextFloat() - 0.5f) * spreadY;
		float midZ = DEPTH + z + (NorthernLights.rand.nextFloat() - 0.5f) * spreadZ;

		for(int i = 0; i < PATH_LENGTH; i++)
		{
			float t = i - (PATH_LENGTH - 1) / 2f;
			SeedPoint point = seedPoints[i] = new SeedPoint();
			point.baseX = point.targetX = point.x = midX + t * dx;
			point.y = midY + t * dy + (NorthernLights.rand.nextFloat() - 0.5f) * step;
			point.z = midZ + t * dz;
			point.currHeight = NorthernLights.rand.nextFloat() * maxHeight;
			point.targetHeight = NorthernLights.rand.nextFloat() * maxHeight;
			point.alpha = endAlpha + (1 - endAlpha) * (float) Math.sin(Math.PI * i / (PATH_LENGTH - 1));
		}
	}

	/** Moves each height and each point toward a target of its own, picking a new one on arrival. */
	public void shake(float deltaTime)
	{
		float amount = deltaTime * CONVERSION_FACTOR;

		for(SeedPoint point : seedPoints)
		{
			point.currHeight = approach(point.currHeight, point.targetHeight, pulse * amount);
			if(point.currHeight == point.targetHeight)
				point.targetHeight = NorthernLights.rand.nextFloat() * maxHeight;

			point.x = approach(point.x, point.targetX, sway * amount);
			if(point.x == point.targetX)
				point.targetX = point.baseX + (NorthernLights.rand.nextFloat() - 0.5f) * step;
		}
	}

	private static float approach(float value, float target, float by)
	{
		return value < target ? Math.min(value + by, target) : Math.max(value - by, target);
	}
}
