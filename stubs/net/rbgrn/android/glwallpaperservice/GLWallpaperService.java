/*
 * Stand-in for the GLWallpaperService library, which no registry serves: just what NorthernLights
 * uses. The engine's own callbacks drive the renderer, and frames run on the thread that asks for
 * them. The GPU is not rebuilt: the GL10 handed to the renderer takes every call, gives fresh
 * names from glGenTextures, answers zero otherwise, and logs each call under the tag "GL10".
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService
{
	public interface Renderer extends GLSurfaceView.Renderer
	{
	}

	public class GLEngine extends Engine
	{
		public static final int RENDERMODE_WHEN_DIRTY = 0;

		private Renderer renderer;
		private GL10 gl;

		public void setRenderer(Renderer renderer)
		{
			this.renderer = renderer;
		}

		/** Frames are drawn only on request: RENDERMODE_WHEN_DIRTY is the one mode. */
		public void setRenderMode(int renderMode)
		{
		}

		/** Draws one frame while a surface exists. */
		public void requestRender()
		{
			if (gl != null)
				renderer.onDrawFrame(gl);
		}

		public void onPause()
		{
		}

		public void onResume()
		{
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if (visible)
				onResume();
			else
				onPause();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			gl = newGL();
			renderer.onSurfaceCreated(gl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			renderer.onSurfaceChanged(gl, width, height);
			requestRender();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			gl = null;
		}
	}

	private static GL10 newGL()
	{
		int[] lastName = { 0 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures"))
						for (int i = 0; i < (Integer) args[0]; i++)
							((int[]) args[1])[(Integer) args[2] + i] = ++lastName[0];
					Log.d("GL10", method.getName() + describe(args));
					Class<?> type = method.getReturnType();
					return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
				});
	}

	private static String describe(Object[] args)
	{
		if (args == null)
			return "()";
		StringBuilder text = new StringBuilder("(");
		for (Object arg : args)
		{
			if (text.length() > 1)
				text.append(", ");
			text.append(arg instanceof int[] ? Arrays.toString((int[]) arg)
					: arg instanceof float[] ? Arrays.toString((float[]) arg) : String.valueOf(arg));
		}
		return text.append(")").toString();
	}
}
