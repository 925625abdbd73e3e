package com.bralenia.wallpapers.NorthernLights;

/**
 * A bitmap font: a grid of glyphs, glyphsPerRow to a row, one for each character code from 0,
 * starting at (offsetX, offsetY) in the texture.
 */
public class Font
{
	/** Screen units per glyph pixel: 16-pixel glyphs stand 0.08 high, below the 0.09 between stats lines. */
	static final float SCALE = 0.005f;

	public final Texture texture;
	final int offsetX, offsetY, glyphsPerRow, glyphWidth, glyphHeight;
	final TextureRegion glyph = new TextureRegion();

	public Font(Texture texture, int offsetX, int offsetY, int glyphsPerRow, int glyphWidth, int glyphHeight)
	{
		this.texture = texture;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.glyphsPerRow = glyphsPerRow;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
	}

	/** Draws text left to right from (x, y), one sprite a character, into a batch already begun. */
	public void drawText(SpriteBatcher batcher, String text, float x, float y)
	{
		float width = glyphWidth * SCALE;
		float height = glyphHeight * SCALE;

		for(int i = 0; i < text.length(); i++)
		{
			int c = text.charAt(i);
			glyph.setRegion(texture, offsetX + (c % glyphsPerRow) * glyphWidth, offsetY + (c / glyphsPerRow) * glyphHeight, glyphWidth, glyphHeight);
			batcher.drawSprite(x + width / 2, y, 0, width, height, 0, 0, 0, glyph);
			x += width;
		}
	}
}
