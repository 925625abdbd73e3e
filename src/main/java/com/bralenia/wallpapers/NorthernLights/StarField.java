package com.bralenia.wallpapers.NorthernLights;

/**
 * Stars scattered over a rectangle, each twinkling at its own pace.
 */
public class StarField
{
	public static class Star
	{
		public float x, y, alpha;
		float phase, rate;
	}

	public Star[] stars;
	public float fieldY;
	public float height;

	public StarField(int count)
	{
		stars = new Star[count];
		for(int i = 0; i < count; i++)
		{
			stars[i] = new Star();
			stars[i].phase = NorthernLights.rand.nextFloat() * 6.2832f;
			stars[i].rate = 0.5f + NorthernLights.rand.nextFloat() * 1.5f;
		}
		twinkle(0);
	}

	/** Scatters the stars over a width by height rectangle centred on (fieldX, fieldY). */
	public void setDimensions(float fieldX, float fieldY, float width, float height)
	{
		this.fieldY = fieldY;
		this.height = height;
		for(Star star : stars)
		{
			star.x = fieldX + (NorthernLights.rand.nextFloat() - 0.5f) * width;
			star.y = fieldY + (NorthernLights.rand.nextFloat() - 0.5f) * height;
		}
	}

	/** Each star's alpha follows its own wave between 0 and 1. */
	public void twinkle(float deltaTime)
	{
		for(Star star : stars)
		{
			star.phase += deltaTime * star.rate;
			star.alpha = 0.5f + 0.5f * (float) Math.sin(star.phase);
		}
	}
}
