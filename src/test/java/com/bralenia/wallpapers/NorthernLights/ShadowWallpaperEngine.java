package com.bralenia.wallpapers.NorthernLights;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's answer to Engine.isPreview(): the framework's attach path, which would set it, fails
 * under Robolectric at sdk 35.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine
{
	static boolean preview;

	@Implementation
	protected boolean isPreview()
	{
		return preview;
	}
}
