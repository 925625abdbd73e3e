package com.bralenia.wallpapers.NorthernLights;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * One GL texture. Its image can be replaced, keeping the same GL name; the caller recycles each
 * bitmap once it has been uploaded.
 */
public class Texture
{
	public int textureId;
	public int width;
	public int height;
	/** The theme whose background this texture holds; the renderer draws only when it matches. */
	public int backgroundNumber;

	public Texture()
	{
	}

	public Texture(GL10 gl, Bitmap bitmap)
	{
		setImage(gl, bitmap, 0);
	}

	public void setImage(GL10 gl, Bitmap bitmap, int backgroundNumber)
	{
		if(textureId == 0)
		{
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			textureId = ids[0];
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		width = bitmap.getWidth();
		height = bitmap.getHeight();
		this.backgroundNumber = backgroundNumber;
	}

	public void dispose(GL10 gl)
	{
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}
}
