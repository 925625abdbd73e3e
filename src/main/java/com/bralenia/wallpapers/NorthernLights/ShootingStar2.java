package com.bralenia.wallpapers.NorthernLights;

/**
 * One shooting star: it flies along its heading, fades at NorthernLights.DECAY_RATE a second, and
 * is finished once it has faded out or fallen below the screen.
 */
public class ShootingStar2
{
	public float x, y, angle, speed, alpha;
	public boolean isFinished = true;

	/** Launches the star at (x, y), heading angle degrees, at speed screen units a second. */
	public void setStar(float x, float y, float angle, float speed, float alpha)
	{
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.speed = speed;
		this.alpha = alpha;
		isFinished = false;
	}

	public void update(float deltaTime)
	{
		x += (float) Math.cos(Math.toRadians(angle)) * speed * deltaTime;
		y += (float) Math.sin(Math.toRadians(angle)) * speed * deltaTime;
		alpha -= NorthernLights.DECAY_RATE * deltaTime;

		// Headings point downward, so the star leaves through the bottom.
		if(alpha <= 0 || y < -1)
			isFinished = true;
	}
}
