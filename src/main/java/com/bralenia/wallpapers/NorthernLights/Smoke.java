package com.bralenia.wallpapers.NorthernLights;

/**
 * One puff of a smoke column: it rises from (x, y) by speed a frame, drifts sideways within
 * spread, fades to nothing at height and starts again.
 */
public class Smoke
{
	public float x, y, alpha;
	final float baseX, baseY, height, speed, spread;
	float drift;

	public Smoke(float x, float y, float height, float speed, float spread)
	{
		baseX = x;
		baseY = y;
		this.height = height;
		this.speed = speed;
		this.spread = spread;
		// Each puff starts at its own point of the cycle, so that many make a column.
		restart();
		this.y = baseY + NorthernLights.rand.nextFloat() * height;
		place();
	}

	public void update()
	{
		y += speed;
		if(y >= baseY + height)
			restart();
		place();
	}

	private void restart()
	{
		y = baseY;
		drift = NorthernLights.rand.nextFloat() * 2 - 1;
	}

	private void place()
	{
		float rise = (y - baseY) / height;
		x = baseX + drift * spread * rise;
		alpha = 1 - rise;
	}
}
