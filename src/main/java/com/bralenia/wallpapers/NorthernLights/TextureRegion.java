package com.bralenia.wallpapers.NorthernLights;

/**
 * A rectangle of a texture, given in the texture's pixels and kept as texture coordinates.
 */
public class TextureRegion
{
	public float u1, v1, u2, v2;

	public TextureRegion()
	{
	}

	public TextureRegion(Texture texture, float x, float y, float width, float height)
	{
		setRegion(texture, x, y, width, height);
	}

	public void setRegion(Texture texture, float x, float y, float width, float height)
	{
		u1 = x / texture.width;
		v1 = y / texture.height;
		u2 = (x + width) / texture.width;
		v2 = (y + height) / texture.height;
	}
}
