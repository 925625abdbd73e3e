/*
 * Callers bind a texture with beginBatch, add quads with drawSprite, then draw them all with
 * endBatch. Each quad is turned and placed on the CPU, and its four vertices are written into
 * verticesBuffer. endBatch copies just the floats written into the direct buffer and draws them
 * with the index buffer that the constructor builds once. At most maxSprites quads fit between
 * beginBatch and endBatch; one more runs past the end of verticesBuffer.
 */
package com.bralenia.wallpapers.NorthernLights;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects textured quads from one texture and draws them with a single glDrawElements. Each
 * vertex is x, y, z, then r, g, b, a when the batcher has colour, then u, v.
 */
public class SpriteBatcher
{
	final boolean hasColor;
	/**
	 * Floats per vertex: 3 for position, 4 for colour and 2 for texture coordinates make 9;
	 * without colour, 5.
	 */
	final int vertexSize;
	final float[] verticesBuffer;
	final FloatBuffer vertices;
	final ShortBuffer indices;
	/**
	 * Next free float in verticesBuffer, so also the count that endBatch copies.
	 */
	int bufferIndex;
	/**
	 * Quads added since beginBatch; endBatch draws numSprites * 6 indices.
	 */
	int numSprites;
	/**
	 * endBatch draws with the context given to the last beginBatch, or to the constructor if no
	 * batch has begun.
	 */
	GL10 gl;

	public SpriteBatcher(GL10 gl, int maxSprites, boolean hasColor)
	{
		this.gl = gl;
		this.hasColor = hasColor;
		vertexSize = hasColor ? 9 : 5;
		verticesBuffer = new float[maxSprites * 4 * vertexSize];
		// Four bytes a float, in a direct buffer in native order, which GL can read straight from
		// native memory.
		vertices = ByteBuffer.allocateDirect(verticesBuffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		short[] quadIndices = new short[maxSprites * 6];
		// j moves 4 vertices a quad, so quad 1 gets 4, 5, 6, 6, 7, 4: triangles 4-5-6 and 6-7-4.
		// GL reads the values as unsigned shorts, so they stay right while 4 * maxSprites is at
		// most 65536.
		for(int i = 0, j = 0; i < quadIndices.length; i += 6, j += 4)
		{
			quadIndices[i] = (short) j;
			quadIndices[i + 1] = (short) (j + 1);
			quadIndices[i + 2] = (short) (j + 2);
			quadIndices[i + 3] = (short) (j + 2);
			quadIndices[i + 4] = (short) (j + 3);
			quadIndices[i + 5] = (short) j;
		}
		indices = ByteBuffer.allocateDirect(quadIndices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// flip leaves the position at 0 and the limit at the full length; the indices are never
		// written again.
		indices.put(quadIndices).flip();
	}

	public void beginBatch(GL10 gl, Texture texture)
	{
		this.gl = gl;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		// Resetting both counts discards whatever an earlier batch left in verticesBuffer.
		bufferIndex = 0;
		numSprites = 0;
	}

	public void drawSprite(float x, float y, float z, float width, float height, float offsetX, float offsetY, float angle, TextureRegion region)
	{
		// Opaque white, which only counts when the batcher has colour.
		drawSprite(x, y, z, 1, 1, 1, 1, width, height, offsetX, offsetY, angle, region);
	}

	/**
	 * Adds a width by height quad centred offsetX, offsetY away from (x, y) and turned by angle
	 * degrees about (x, y). A negative height flips it upside down. The colour is premultiplied.
	 */
	public void drawSprite(float x, float y, float z, float r, float g, float b, float a, float width, float height, float offsetX, float offsetY, float angle, TextureRegion region)
	{
		float cos = (float) Math.cos(Math.toRadians(angle));
		float sin = (float) Math.sin(Math.toRadians(angle));
		float left = offsetX - width / 2, right = offsetX + width / 2;
		float bottom = offsetY - height / 2, top = offsetY + height / 2;

		// Corners go bottom-left, bottom-right, top-right, top-left, the order that the index
		// pattern expects. The bottom corners take v2 because v grows downward through the image,
		// so the region stands upright; a negative height swaps bottom and top.
		addVertex(x, y, z, cos, sin, left, bottom, r, g, b, a, region.u1, region.v2);
		addVertex(x, y, z, cos, sin, right, bottom, r, g, b, a, region.u2, region.v2);
		addVertex(x, y, z, cos, sin, right, top, r, g, b, a, region.u2, region.v1);
		addVertex(x, y, z, cos, sin, left, top, r, g, b, a, region.u1, region.v1);
		numSprites++;
	}

	private void addVertex(float x, float y, float z, float cos, float sin, float localX, float localY, float r, float g, float b, float a, float u, float v)
	{
		// Local corner (lx, ly) turned by angle about (x, y). For example, at 90 degrees the local
		// corner (0, -2) about (1, 2) lands at (3, 2).
		verticesBuffer[bufferIndex++] = x + localX * cos - localY * sin;
		verticesBuffer[bufferIndex++] = y + localX * sin + localY * cos;
		verticesBuffer[bufferIndex++] = z;
		if(hasColor)
		{
			verticesBuffer[bufferIndex++] = r;
			verticesBuffer[bufferIndex++] = g;
			verticesBuffer[bufferIndex++] = b;
			verticesBuffer[bufferIndex++] = a;
		}
		verticesBuffer[bufferIndex++] = u;
		verticesBuffer[bufferIndex++] = v;
	}

	public void endBatch()
	{
		// Stride in bytes: 36 with colour, 20 without.
		int stride = vertexSize * 4;
		// clear sets the position to 0 and the limit to capacity, so put writes from the start.
		vertices.clear();
		vertices.put(verticesBuffer, 0, bufferIndex);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Each pointer starts at the buffer's current position, so that is set before each call:
		// float 0 for position, 3 for colour, then 7 or 3 for texture.
		vertices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, stride, vertices);
		if(hasColor)
		{
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			vertices.position(3);
			gl.glColorPointer(4, GL10.GL_FLOAT, stride, vertices);
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		vertices.position(hasColor ? 7 : 3);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, vertices);

		indices.position(0);
		gl.glDrawElements(GL10.GL_TRIANGLES, numSprites * 6, GL10.GL_UNSIGNED_SHORT, indices);

		// Turning the arrays off again means a colourless batch drawn next does not still read a
		// colour array.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if(hasColor)
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
