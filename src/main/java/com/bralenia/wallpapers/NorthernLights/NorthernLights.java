/*
 * Runs an animated aurora live wallpaper on OpenGL ES 1.x through GLWallpaperService. The service
 * creates one mEngine per wallpaper instance. The engine copies the shared preferences into the
 * service's fields, passes on wallpaper offsets, touches and lifecycle events, and owns a
 * PlasmaRenderer. The renderer draws only when asked, and each onDrawFrame posts draw_run back
 * through a Handler to request the next frame, so stopping the loop means removing that callback.
 * A frame either reloads the theme's textures and replants the light paths, when loading is set,
 * or draws its layers in order: background, stars, shooting star, perspective light paths,
 * foreground with parallax, then optional stats. Settings, orientation and timing live in fields
 * of the outer service, which the engine and renderer share.
 */
package com.bralenia.wallpapers.NorthernLights;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLU;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class NorthernLights extends GLWallpaperService
{
	/**
	 * Name of the preferences file the engine reads and listens to; anything that writes these
	 * settings must use the same name for its changes to reach onSharedPreferenceChanged.
	 */
	public static final String SHARED_PREFS_NAME = "PlasmaWallpaperServiceSettings";
	/**
	 * One static generator shared by every engine; the renderer uses it for the random
	 * shooting-star roll and for the star's start position and angle.
	 */
	public static final Random rand = new Random();
	/**
	 * Number of light paths drawn and shaken each frame, set to lights_density + 2, so the default
	 * density 3 gives 5. It indexes seedPath, which holds MAX_PATHS entries, so it must stay at or
	 * below MAX_PATHS.
	 */
	public static int NUM_PATHS = 6;
	/**
	 * Size of the seedPath array. Every slot is planted on each load, so NUM_PATHS can change
	 * without a reload.
	 */
	public static int MAX_PATHS = 8;
	public static float DECAY_RATE = 1f;
	/**
	 * Derived as (int)(speed * 0.5f) + 15 and copied into SeedPath.CONVERSION_FACTOR. The default
	 * speed 10 gives 20, and speed 7 gives (int)3.5 + 15 = 18. The stats overlay also shows it.
	 */
	public static int WALLPAPER_SPEED = 40;
	public static boolean pausedNeedsUpdate = false;
	public int BG_COLOR = 0;
	public boolean landscapeMode;
	public boolean PREVIEW_MODE = false;
	public boolean IS_PREVIEW = false;
	public boolean STATS_MODE = false;
	public Font fixedFont;
	public boolean frameFinished = false;
	public float frameRate;
	public String frameRateString;
	public long lastFrameTime;
	/**
	 * Starts above the threshold of 10, so the very first frame in stats mode already recomputes
	 * frameRate instead of waiting ten frames.
	 */
	public int frameCount = 31;
	public int trueScreenWidth;
	public int trueScreenHeight;
	/**
	 * Selects the background asset, the region layout and the camera. The drawing code handles 1
	 * to 4, and the engine constructor overwrites this default from the background preference.
	 */
	public int THEME = 3;
	/**
	 * Index into the eight plasmaRegions tiles used for every light sprite, so a value outside 0
	 * to 7 would run past the array.
	 */
	public int LIGHT_TEXTURE = 0;
	public int currentTheme = 3;
	public boolean IS_PAUSED = false;
	/**
	 * Hue rotation in degrees handed to loadBitmapWithHue, stored as the color preference plus
	 * 180.
	 */
	public int HUE = 180;
	public boolean TWINKLE_MODE = true;
	public boolean randomShootingStar;
	/**
	 * Raised by a double tap or by the random 1-in-300 roll. The next drawn frame consumes it by
	 * starting the shooting star and clearing it.
	 */
	public boolean newShootingStar = false;
	public float animatePerspective = 0.0f;
	public ShootingStar2 shootingStar;
	GL10 glHandle = null;
	public Smoke smoke[];
	public TextureRegion smokeRegion;
	public float touchX;
	public float touchY;
	/**
	 * Raised when the color or background preference changes, or when a preview engine is
	 * destroyed. The next rendered frame turns it into loading, so textures and paths are rebuilt.
	 */
	boolean settingsUpdated = false;
	public boolean aspectRatioFixed = false;
	public boolean touchDown = false;
	public boolean firstTouchDown = true;
	/**
	 * Built with 100 stars, of which the twinkle pass draws only the first 50.
	 */
	public StarField starField = new StarField(100);
	long currentTime;
	long lastTime;
	float deltaTime;

	/**
	 * While true, onDrawFrame spends the frame loading assets instead of drawing. It starts true,
	 * so the first frame loads.
	 */
	public boolean loading = true;

	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		return new mEngine( this );
	}


    /**
     * Decodes an asset and returns a new ARGB_8888 bitmap whose non-transparent pixels are
     * hue-rotated by degrees. The pixels are copied into a row-major int array, and each one goes
     * through a 3x3 color matrix built from the luma weights .299, .587 and .114, with value and
     * saturation fixed at 1. The source bitmap is then recycled and the array is written into a
     * fresh bitmap. A missing asset surfaces as a RuntimeException.
     */
    public Bitmap loadBitmapWithHue(String filename, int degrees) {
    	
    float saturation = 1;
    float value = 1;
    
    InputStream in = null;
    int rO = 0;
    int gO = 0;
    int bO = 0;
    Bitmap bitmap = null;
    
    AssetManager assets = getApplicationContext().getAssets(); 

    try
    {
        in = assets.open(filename);         
        bitmap = BitmapFactory.decodeStream(in);  
    }
    catch (IOException e) {
        // Wraps the checked IOException, so callers on the GL thread need no handler of their own.
        throw new RuntimeException("Couldn't load texture'" + filename + "'", e);
    }
    finally
    {
        if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// ignored, the bitmap is already decoded
				}
		}
    }
    
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int pixels[] = new int[width * height];

    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    // index is row-major to match getPixels with stride width.
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width ; x++) {
        	int index = y * width +  x;
        	// Alpha comes from the top byte; the 0xff mask keeps it in 0 to 255 despite the
        	// sign-extending shift.
        	int a = (pixels[index] >> 24) & 0xff;
        	
        	// Only opaque pixels are hue-rotated; fully transparent ones keep the last computed color
        	if(a != 0)
        	{
        		float r = Color.red(pixels[index]);
        		float g = Color.green(pixels[index]);
        		float b = Color.blue(pixels[index]);
        		
        		// A zero rotation is raised to one degree. Because degrees is the parameter
        		// itself, the change holds for every later pixel.
        		if(degrees == 0)
        			degrees = 1;
        		
        		// u and w are the cosine and sine of 360 - degrees, which makes the effective turn
        		// -degrees. With the default HUE of 180 the angle is 180, giving u = -1 and w
        		// close to 0.
        		float u = value * saturation * FloatMath.cos((float)((360-degrees) * Math.PI / 180.0f));
        	    float w = value * saturation * FloatMath.sin((float)((360-degrees) * Math.PI / 180.0f));
        		
        		// Each output channel is a weighted sum of r, g and b. Take degrees 180 (u = -1, w
        		// ≈ 0) on pure red 255,0,0: rF = (.299 - .701) * 255 ≈ -102.5, gF = .598 * 255 ≈
        		// 152.5 and bF = .599 * 255 ≈ 152.7. After rounding and clamping below, these
        		// become 0, 152 and 153, a teal.
        		float rF = (float) (((.299 * value) + (.701 * u) + (.168 * w)) * r + ((.587 * value) - (.587 * u) + (.330 * w)) * g + ((.114 * value) - (.114 * u) - (.497 * w)) * b);
                float gF = (float) (((.299 * value) - (.299 * u) - (.328 * w)) * r + ((.587 * value) + (.413 * u) + (.035 * w)) * g + ((.114 * value) - (.114 * u) + (.292 * w)) * b);
                float bF = (float) (((.299 * value) - (.300 * u) + (1.25 * w)) * r + ((.587 * value) - (.588 * u) - (1.05 * w)) * g + ((.114 * value) + (.886 * u) - (.203 * w)) * b);
        		
                rO = Math.round(rF);
                gO = Math.round(gF);
                bO = Math.round(bF);
                
                // The matrix can overshoot in either direction, as the red example shows, so each
                // channel is clamped to the 0 to 255 range that Color.argb expects.
                if(rO < 0)
                	rO = 0;
            	if(gO < 0)
            		gO = 0;
            	if(bO < 0)
            		bO = 0;
            	
            	if(rO > 255)
            		rO = 255;
            	if(gO > 255)
            		gO = 255;
            	if(bO > 255)
            		bO = 255;
        	}

            // Alpha is always kept from the source pixel, whatever the branch above computed for
            // the color.
            pixels[index] = Color.argb(a, rO, gO, bO);
        }
    }
    
    // Frees the decoded source before the result is allocated, so two full bitmaps are not held at
    // once. The loop ends once isRecycled reports true.
    while (!bitmap.isRecycled()) {
      bitmap.recycle();
    }
    
    // A fresh ARGB_8888 bitmap receives the rotated array. The caller owns it and recycles it
    // after upload, as onDrawFrame does.
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

    pixels = null;
    
    return bitmap;

	}

    
	/**
	 * Decodes an asset into a bitmap the caller owns, repeating the open and decode while the
	 * result is null. An open failure or a close failure is rethrown as a RuntimeException that
	 * names the file.
	 */
	public Bitmap loadBitmap(String filename)
    {
    	InputStream in = null;

    	Bitmap bitmap = null;
    	
    	Log.d("RYAN", "loadBitmap IS_PREVIEW: " + IS_PREVIEW + "  IS_PAUSED: " + IS_PAUSED);
    	Log.d("RYAN", "Loading bitmap " + filename);
    	
    	AssetManager assets = getApplicationContext().getAssets(); 
      
        while(bitmap == null)
        {
        try
        {
          in = assets.open(filename);         
          bitmap = BitmapFactory.decodeStream(in);  
        }
        catch (IOException e) {
          throw new RuntimeException("Couldn't load texture'" + filename + "'", e);
        }
        finally
        {
          if (in != null) {
  			try {
  				in.close();
  			} catch (IOException  e) {
  				throw new RuntimeException("Couldn't close texture stream'" + filename + "'", e);
  				}
  		}
        }    	
        }
        return bitmap;
    }
	
	/**
	 * One wallpaper instance. It plugs the PlasmaRenderer into the GL engine in dirty-only mode,
	 * copies preferences into the service fields, maps a double tap to a shooting star, and starts
	 * or stops the frame loop by posting or removing the renderer's draw_run.
	 */
	class mEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		PlasmaRenderer mRenderer;
		public GestureDetector gestureDetector;
		private SharedPreferences mPrefs;

		public mEngine(GLWallpaperService glws)
		{
			super();
			// Touches reach onTouchEvent only once enabled: the double tap needs them.
			setTouchEventsEnabled(true);
			
			// The renderer receives this engine so that draw_run can call its requestRender.
			mRenderer = new PlasmaRenderer(glws, mEngine.this);
			setRenderer( mRenderer );
			// In RENDERMODE_WHEN_DIRTY nothing draws until requestRender is called. The renderer's
			// own reposting of draw_run is what turns this into a continuous loop.
			setRenderMode( GLWallpaperService.GLEngine.RENDERMODE_WHEN_DIRTY );
			
	    	mPrefs = getSharedPreferences(NorthernLights.SHARED_PREFS_NAME, MODE_PRIVATE);
	
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
	        // With a null key the listener skips its whole body, so this call changes nothing; the
	        // reads below do the initial load.
	        onSharedPreferenceChanged(mPrefs, null);
	
	        // Read here because the listener ignored the null key. The background is stored as a
	        // string, so a non-numeric value makes Integer.parseInt throw NumberFormatException.
	        NorthernLights.this.THEME = Integer.parseInt(mPrefs.getString("background", "2"));
	        LIGHT_TEXTURE = mPrefs.getInt("light_texture", 0);
	        currentTheme = THEME;
	        TWINKLE_MODE = mPrefs.getBoolean("twinkle", true);
	        HUE = mPrefs.getInt("color", 0) + 180;
	        WALLPAPER_SPEED = (int) (mPrefs.getInt("speed", 10) * 0.5f) + 15;
	        randomShootingStar = mPrefs.getBoolean("shooting_star", true);
	        NUM_PATHS = mPrefs.getInt("lights_density", 3) + 2;
	        
	        // SeedPath reads its speed from this static, so it is assigned only after
	        // WALLPAPER_SPEED has been derived.
	        SeedPath.CONVERSION_FACTOR = WALLPAPER_SPEED;
		}
		
		@Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
		{
			// Android reports xOffset from 0 at the leftmost screen to 1 at the rightmost, so
			// mOffset runs from 0 to -1. Foreground layers add a per-layer multiple of it for
			// parallax; at xOffset 0.5, a 0.7 factor shifts a layer by -0.35.
			mRenderer.mOffset = -xOffset;
	    }
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
		    super.onSurfaceDestroyed(holder);
		    // The pending draw_run is removed first, so a queued requestRender cannot arrive after
		    // the surface is gone. release then disposes the textures.
		    mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
	    	mRenderer.release();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
		    super.onSurfaceCreated(holder);
		    // A new detector is made for each surface and onTouchEvent forwards to it. A double
		    // tap only raises newShootingStar, which the render thread reads on its next frame.
		    gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			      @Override
			      public boolean onDoubleTap(MotionEvent e) 
			      {
			    	newShootingStar = true;
			    	
			        return true;
			      }
			    });
		    
		    // The renderer lets a preview keep drawing while paused, so this flag follows
		    // whichever kind of surface was created last.
		    if(isPreview())
		    {
		    	IS_PREVIEW = true;
		    }
		    else
		    	IS_PREVIEW = false;
		}

		@Override
	    public void onTouchEvent(MotionEvent event) 
		{
			gestureDetector.onTouchEvent(event);
	    }

		@Override
		public void onPause() 
		{
			// Only a real wallpaper stops. Setting IS_PAUSED and removing the callback end the
			// loop, because onDrawFrame reposts only when not paused; a preview keeps running.
			if(!isPreview())
			{
				IS_PAUSED = true;
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
			}
			else
				IS_PAUSED = false;
		}

		@Override
		public void onResume() 
		{
			// Resetting lastTime keeps the first deltaTime after a resume from covering the whole
			// pause, which would make the animation jump.
			lastTime = System.nanoTime();
			
			// A preview never removed draw_run, so only the real wallpaper reposts it to restart
			// the loop.
			if(!isPreview())
			{
				IS_PREVIEW = false;
				IS_PAUSED = false;
		    	mRenderer.draw_handler.post(mRenderer.draw_run);
			}

		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			// The constructor's null-key call ends here doing nothing. Any real change rereads
			// every setting, but only color and background, which need new textures, trigger a
			// reload.
			if(key != null)
			{
	            HUE = prefs.getInt("color", 0) + 180;
	
	            THEME = Integer.parseInt(prefs.getString("background", "2"));
	            
	            LIGHT_TEXTURE = prefs.getInt("light_texture", 0);
	
	            TWINKLE_MODE = prefs.getBoolean("twinkle", true);
	                    
	            NUM_PATHS = prefs.getInt("lights_density", 3) + 2;
	
	            WALLPAPER_SPEED = (int) (prefs.getInt("speed", 10) * 0.5f) + 15;
	            
	            randomShootingStar = mPrefs.getBoolean("shooting_star", true);
	
	            // Kept in step with WALLPAPER_SPEED, so a speed change takes effect without a
	            // reload.
	            SeedPath.CONVERSION_FACTOR = WALLPAPER_SPEED;
	
	            if(key.equals("color") || key.equals("background"))
	            {
	            		settingsUpdated = true;
	            }
			}
		}
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			// Unregistered so the preferences stop calling back into this engine once it is
			// destroyed.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			
			if(mRenderer != null)
			{
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
				mRenderer.release();
			}
			
			// The flag lives on the shared service, so a frame rendered after a preview is
			// destroyed reloads its assets.
			if(isPreview())
			{
				settingsUpdated = true;
			}
		}
	}

	/**
	 * Draws the wallpaper on the GL thread. onSurfaceCreated allocates empty textures, regions,
	 * batchers and sprites, and the first onDrawFrame fills them for the current THEME because
	 * loading is set. Later frames draw the layers until settingsUpdated forces another load.
	 */
	public class PlasmaRenderer implements Renderer
	{
		volatile Bitmap plasmaAtlasBitmap_3 = null;
		volatile Bitmap backgroundImg = null;
		volatile Bitmap loadingBitmap = null;
		volatile Bitmap fontBitmap = null;
		volatile Texture plasmaAtlas_3 = null;
		volatile Texture backgroundTexture = null;
		volatile Texture loadingTexture = null;
		volatile Texture fontTexture = null;
		/**
		 * Eight 64x64 light tiles cut from the tinted atlas; LIGHT_TEXTURE chooses one.
		 */
		volatile TextureRegion plasmaRegions[] = null;
		/**
		 * Twelve slots, enough for theme 3, the largest layout; the other themes set only the
		 * first two or three.
		 */
		volatile TextureRegion bkgRegions[] = null;
		volatile TextureRegion starRegion = null;
		volatile TextureRegion starRegion2 = null;
		TextureRegion shootingStarRegion = null;
		volatile TextureRegion loadingRegion = null;
		
		volatile SpriteBatcher batcher = null;
		volatile SpriteBatcher batcher2d = null;
		
		/**
		 * Width over height from onSurfaceChanged. Both the orthographic and the frustum
		 * projections span -ratio to ratio horizontally and -1 to 1 vertically.
		 */
		public float ratio;
		/**
		 * Negated wallpaper x offset, from 0 to -1, read only by the foreground parallax layers.
		 */
		public float mOffset;

		public SeedPath seedPath[] = null;
		
		/**
		 * new Handler() binds to the looper of the thread that constructs the renderer, so
		 * draw_run, and with it requestRender, runs there.
		 */
		private Handler draw_handler = new Handler();
		/**
		 * A single shared Runnable, so removeCallbacks can cancel exactly the request that is
		 * queued.
		 */
		public final Runnable draw_run = new Runnable() {
			
			@Override
			public void run() {
				GLSV.requestRender();
			}
		};
		public GLEngine GLSV;
		
		public PlasmaRenderer(Context context, GLEngine glsv)
		{
			Log.d("RYAN", "WAITING FOR DEBUGGER");
			this.GLSV = glsv;
		}	
		
		@Override
    	public void onSurfaceCreated(GL10 gl, EGLConfig config)
    	{	 
			// Stored so that release, which the engine calls, has a GL handle to pass to dispose.
			glHandle = gl;

	    	loadingBitmap = loadBitmap("loading.png");
	    	loadingTexture = new Texture(gl, loadingBitmap);
	        loadingRegion = new TextureRegion(loadingTexture, 0, 0, 256, 256);
	        loadingBitmap.recycle();
	        
	        // The font texture is made only if STATS_MODE is already set at surface creation. The
	        // stats overlay needs fontTexture and fixedFont, so turning STATS_MODE on later
	        // requires a new surface.
	        if(STATS_MODE)
	        {
		    	fontBitmap = loadBitmap("Fixedsys.bmp");
		    	fontTexture = new Texture(gl, fontBitmap);
		    	fontBitmap.recycle();
		    	fixedFont = new Font(fontTexture, 0, 0, 16, 16, 16);
	        }
	        
	        gl.glEnable(GL10.GL_BLEND);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend, so a sprite's
	        // color must already be scaled by its alpha for it to fade correctly.
	        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        
	    	gl.glClearColor(1.0f, 0, 1f, 1f);

	    	// These textures start empty. The first frame, with loading true, fills them through
	    	// setImage.
	    	plasmaAtlas_3 = new Texture();     
	        backgroundTexture = new Texture();
	        
	        batcher2d = new SpriteBatcher(gl, 150, false);
	        batcher = null;
	        batcher = new SpriteBatcher(gl, 700, true);
	        
	        plasmaRegions = null;
	        
	        // Regions are allocated once here and only re-pointed with setRegion on each load, so
	        // a reload creates no new region objects.
	        bkgRegions = new TextureRegion[12];
	        
	        for(int i = 0; i < 12; i++)
	        	bkgRegions[i] = new TextureRegion();
	        
	        
	        plasmaRegions = new TextureRegion[8];
	        
	        
	        for(int i = 0; i < 8; i++)
	        	plasmaRegions[i] = new TextureRegion();
	        
	        shootingStarRegion = new TextureRegion();
	        
	        starRegion = new TextureRegion();
	        starRegion2 = new TextureRegion();
	        smokeRegion = new TextureRegion();
	        
	        // Forty puffs, matching the fixed count that the theme 1 loops draw and update.
	        smoke = new Smoke[40];
	        
	        for(int i = 0; i < 40; i++)
	        	smoke[i] = new Smoke(0.38f, 0.08f, 0.3f, 0.003f, 0.01f);
	        
	        shootingStar = new ShootingStar2();
	        
	        // Forces the first frame to load. Any pending settingsUpdated is dropped because this
	        // load covers it, and lastTime is reset so the first deltaTime stays small.
	        loading = true;	
			settingsUpdated = false;
			lastTime = System.nanoTime();
			deltaTime = 0;
    	}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Clears any extra queued request, so at most one draw_run is pending after the post
			// at the end of the frame.
			draw_handler.removeCallbacks(draw_run);
			
			// A paused wallpaper that is not a preview skips the whole frame, including the
			// repost, and that is what halts the loop.
			if((!IS_PAUSED) || IS_PREVIEW)
			{			
			// Seconds since the previous frame; 33,000,000 ns gives 0.033. It drives the
			// starfield, the shooting star and the path animation.
			deltaTime = (System.nanoTime() - lastTime) / 1000000000.0f;
			lastTime = System.nanoTime();
			
			frameFinished = false;
			
			if(IS_PAUSED)
				Log.d("RYAN", "PAUSED AND RENDERING");
			
			// A settings change becomes a reload within this same frame, because loading is
			// checked below.
			if(settingsUpdated)
			{
				loading = true;
				Log.d("RYAN", "IS_PAUSED:" + IS_PAUSED);
				Log.d("RYAN", "IS_PREVIEW: " + IS_PREVIEW);
				Log.d("RYAN", "THEME: " + THEME + "  CurrentTheme: " + currentTheme);
				settingsUpdated = false;
			}

    		// Orthographic view for the flat layers. On a 1080x1920 portrait surface ratio is
    		// 0.5625, so x runs from -0.5625 to 0.5625 and y from -1 to 1.
    		gl.glMatrixMode(GL10.GL_PROJECTION);
		    gl.glLoadIdentity();
		    gl.glOrthof(-ratio, ratio, -1, 1, -1, 1);
		    gl.glMatrixMode(GL10.GL_MODELVIEW);
		    gl.glLoadIdentity();
	        
		    if(loading)
	        {	        
		    	// Star bounds depend on THEME, so they are recomputed before the background loads.
		    	updateStarfield();
		    	
		    	// Each case loads its theme's atlas, passes its theme number as the last argument
		    	// of setImage, recycles the bitmap and cuts the atlas into regions given in image
		    	// pixels. Each case also passes its own shiftPaths parameters, and those calls
		    	// always come before the paths are replanted after the switch.
		    	switch(THEME)
		    	{
					case 1:
				    	backgroundImg = loadBitmap("northernLightsBkg_2_2f.png");
				    	backgroundTexture.setImage(gl, backgroundImg, 1);
				    	backgroundImg.recycle();
				    	backgroundImg = null;
				    	System.gc();
				    	
				    	bkgRegions[0].setRegion(backgroundTexture, 0, 0, 1024, 622);
			        	bkgRegions[1].setRegion(backgroundTexture, 0, 626, 1024, 398);
			        	
			        	SeedPath.shiftPaths(-8.0f, 0.7f, 5, 0.0f, 0.0f, 60, 60, 60, 60, 30, 0.1f, 0.015f, 0.0f);
			        	
				    	currentTheme = 1;
			    		break;
			    		
					case 2:
						
						backgroundImg = loadBitmap("northernLightsBkg_3_3c.png");
						backgroundTexture.setImage(gl, backgroundImg, 2);
						backgroundImg.recycle();
						backgroundImg = null;
						System.gc();
				    	
				    	bkgRegions[0].setRegion(backgroundTexture, 0, 0, 1024, 612);
			        	bkgRegions[1].setRegion(backgroundTexture, 0, 615, 1024, 196);
			        	bkgRegions[2].setRegion(backgroundTexture, 0, 811, 1024, 213);
			        	
			        	SeedPath.shiftPaths(-35, 0, -35, 0, 0, 80, 80, 80, 40, 40, 0.1f, 0.005f, 0);

						currentTheme = 2;
			    		break;
			    		
					case 3:

						backgroundImg = loadBitmap("northernLightsBkg_4_4b.png");
				    	backgroundTexture.setImage(gl, backgroundImg, 3);
				    	backgroundImg.recycle();
				    	backgroundImg = null;
				    	System.gc();
				        
			        	bkgRegions[0].setRegion(backgroundTexture, 0, 0, 1024, 465);
			        	bkgRegions[1].setRegion(backgroundTexture, 0, 470, 1024, 234);
			        	bkgRegions[2].setRegion(backgroundTexture, 0, 705, 160, 256); //Mountains
			        	bkgRegions[3].setRegion(backgroundTexture, 160, 705, 256, 288); //hillsLeft
			        	bkgRegions[4].setRegion(backgroundTexture, 416, 705, 256, 128); //hillsRight
			        	bkgRegions[5].setRegion(backgroundTexture, 672, 705, 224, 96); //small hillsRight
			        	bkgRegions[6].setRegion(backgroundTexture, 416, 832, 96, 64); //trees
			        	bkgRegions[7].setRegion(backgroundTexture, 512, 832, 64, 64); //trees b/g
			        	bkgRegions[8].setRegion(backgroundTexture, 608, 832, 64, 64); //trees b/g
			        	bkgRegions[9].setRegion(backgroundTexture, 672, 832, 64, 64); //buildings
			        	bkgRegions[10].setRegion(backgroundTexture, 738, 832, 160, 64); //hills
			        	bkgRegions[11].setRegion(backgroundTexture, 882, 832, 128, 128);
				        
			        	SeedPath.shiftPaths(-10, 0, 3, 0, 0, 80, 80, 80, 40, 35, 0.1f, 0.02f, 0.01f);
				    	currentTheme = 3;
			    		break;
			    		
					case 4:
						backgroundImg = loadBitmap("northernLightsBkg_5_2.png");
				    	backgroundTexture.setImage(gl, backgroundImg, 4);
				    	backgroundImg.recycle();
				    	backgroundImg = null;
				    	System.gc();
			        	bkgRegions[0].setRegion(backgroundTexture, 0, 0, 1024, 529);
			        	bkgRegions[1].setRegion(backgroundTexture, 0, 640, 1024, 210);
			        	
			        	SeedPath.shiftPaths(-12.5f, 0.15f, 0.0f, 0.0f, 0.0f, 80, 80, 80, 40, 40, 0.1f, 0.02f, 0.01f);
				    	currentTheme = 4;
			    		break;
		    	}
		    	    	
		    	//Since seeds only change when theme changes, or on reset, or initial load, we'll just plant them here:
	        	seedPath = new SeedPath[MAX_PATHS];
	        	// All MAX_PATHS slots are planted, not only NUM_PATHS of them, so a later density
	        	// change, which does not trigger a reload, still finds planted paths.
	        	for(int i = 0; i < MAX_PATHS; i++)
	        	{
	        		seedPath[i] = new SeedPath();
	        		seedPath[i].plant();
	        	}

	        	// Tinted with the current HUE, which is why a color change needs a reload. The
	        	// same atlas also supplies the star, smoke and shooting-star regions, so they
	        	// share its tint.
	        	plasmaAtlasBitmap_3 = loadBitmapWithHue("plasmaAtlasCommon3o.png", HUE);	
		        
		        plasmaAtlas_3.setImage(gl, plasmaAtlasBitmap_3, 0);
		        plasmaAtlasBitmap_3.recycle();
		        
		        // Tiles 0 to 7 lie in a 4-by-2 grid of 64-pixel cells; the smaller regions below
		        // sit inside the second row.
		        plasmaRegions[0].setRegion(plasmaAtlas_3, 0, 0, 64, 64);
		        plasmaRegions[1].setRegion(plasmaAtlas_3, 64, 0, 64, 64);
		        plasmaRegions[2].setRegion(plasmaAtlas_3, 128, 0, 64, 64);
		        plasmaRegions[3].setRegion(plasmaAtlas_3, 192, 0, 64, 64);
		        plasmaRegions[4].setRegion(plasmaAtlas_3, 0, 64, 64, 64);
		        plasmaRegions[5].setRegion(plasmaAtlas_3, 64, 64, 64, 64);
		        plasmaRegions[6].setRegion(plasmaAtlas_3, 128, 64, 64, 64);
		        plasmaRegions[7].setRegion(plasmaAtlas_3, 192, 64, 64, 64);
		        starRegion.setRegion(plasmaAtlas_3, 192, 64, 32, 32);
		        starRegion2.setRegion(plasmaAtlas_3, 129, 65, 16, 16);
		        
		        smokeRegion.setRegion(plasmaAtlas_3, 147, 64, 16, 16);
		        
		        shootingStarRegion.setRegion(plasmaAtlas_3, 143, 98, 113, 16);
		        
		    	// Cleared only after every region is set, so the next frame can draw.
		    	loading = false;
		    	
		        try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        else if(loading == false && backgroundTexture.backgroundNumber == THEME)
	        {
			    
	        // Portrait and landscape use different sprite sizes so the background fills the view.
	        // Themes 3 and 4 draw it twice; the second copy has a negative height and dimmer
	        // color, a water reflection.
	        if(!landscapeMode)
	        {
				switch(THEME)
		    	{
					case 1:
						batcher2d.beginBatch(gl, backgroundTexture);	      
				        //Background
				    	batcher2d.drawSprite(0.1f, 0.31f, 0, 3.12f, 1.56f, 0, 0, 0, bkgRegions[0]);
				        batcher2d.endBatch();
				        break;
				    case 2:
						batcher2d.beginBatch(gl, backgroundTexture);	      
				        //Background
				    	batcher2d.drawSprite(0.0f, 0.0f, 0, 3.35f, 2.0f, 0, 0, 0, bkgRegions[0]);
				        batcher2d.endBatch();
				        break;
				    case 3:
				    	batcher.beginBatch(gl, backgroundTexture);	      
				    		//Background
				    		batcher.drawSprite(0.0f, 0.4f, 0,  1.0f, 1.0f, 1.0f, 1.0f, 2.67f, 1.2f, 0, 0, 0, bkgRegions[0]);
				    		
				    		//Reflection
				    		batcher.drawSprite(0.0f, -0.792f, 0,  0.7f, 0.7f, 0.7f, 1.0f, 2.67f, -1.2f, 0, 0, 0, bkgRegions[0]);
				        batcher.endBatch();
				        break;
				    case 4:
				    	batcher.beginBatch(gl, backgroundTexture);	      
				    		//Background
				    		batcher.drawSprite(0.0f, 0.5f, 0,  1.0f, 1.0f, 1.0f, 1.0f, 3.0f, 1.5f, 0, 0, 0, bkgRegions[0]);
				    		
				    		//Reflection
				    		batcher.drawSprite(0.0f, -1.0f, 0,  0.5f, 0.5f, 0.5f, 1.0f, 3.0f, -1.5f, 0, 0, 0, bkgRegions[0]);
				            batcher.endBatch();
				    	break;
		    	}
	        }
	        else
	        {

				switch(THEME)
		    	{
					case 0:
						batcher2d.beginBatch(gl, backgroundTexture);	      
				        batcher2d.drawSprite(0.0f, 0.37f, 0f, 4f, 1f, 0, 0, 0, bkgRegions[0]);
				        batcher2d.endBatch();
				        break;
					case 1:
						batcher2d.beginBatch(gl, backgroundTexture);	      
				        batcher2d.drawSprite(0.0f, 0.45f, 0f, 4f, 2f, 0, 0, 0, bkgRegions[0]);
				        batcher2d.endBatch();
				        break;
					    case 2:
							batcher2d.beginBatch(gl, backgroundTexture);	      
					        //Background
					    	batcher2d.drawSprite(0.0f, 0.0f, 0, 4.0f, 3.0f, 0, 0, 0, bkgRegions[0]);
						    batcher2d.endBatch();
					        break;
					    
					    case 3:
							batcher.beginBatch(gl, backgroundTexture);	      
						    //Background
						    batcher.drawSprite(0.0f, 0.74f, 0,  1.0f, 1.0f, 1.0f, 1.0f, 4f, 1.82f, 0, 0, 0, bkgRegions[0]);
						    		
						    //Reflection
						    batcher.drawSprite(0.0f, -1.08f, 0,  0.7f, 0.7f, 0.7f, 1.0f, 4f, -1.82f, 0, 0, 0, bkgRegions[0]);
						              
						    batcher.endBatch();

						    break;
						case 4:
							batcher.beginBatch(gl, backgroundTexture);	      
					    		//Background
							    batcher.drawSprite(0.0f, 0.75f, 0,  1.0f, 1.0f, 1.0f, 1.0f, 4f, 2f, 0, 0, 0, bkgRegions[0]);
					    		
					    		//Reflection
							    batcher.drawSprite(0.0f, -1.2f, 0,  0.5f, 0.5f, 0.5f, 1.0f, 4f, -2f, 0, 0, 0, bkgRegions[0]);
					            batcher.endBatch();
					    	break;    	
			}
	        }

				
	        if(TWINKLE_MODE)
	        {
				batcher.beginBatch(gl, plasmaAtlas_3);
				// Only the first 50 stars are drawn. Each is a white 0.02 core plus a 0.05 halo
				// whose four color arguments are all the star's alpha.
				for(int i = 0; i < 50; i++)
				{
					batcher.drawSprite(starField.stars[i].x, starField.stars[i].y, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0.02f, 0.02f, 0, 0, 0, starRegion2);
					batcher.drawSprite(starField.stars[i].x, starField.stars[i].y, 0, starField.stars[i].alpha, starField.stars[i].alpha, starField.stars[i].alpha, starField.stars[i].alpha, 0.05f, 0.05f, 0, 0, 0, starRegion);
					
					// Mirror the star below the horizon for the water themes
					if(THEME == 3 || THEME == 4)
					{
						// fieldRealY is the bottom edge of a field centred on fieldY, and stars
						// are reflected about it as y' = 2 * base - y. With fieldY 0.4 and height
						// 1.2 the base is -0.2, so a star at 0.5 lands at -0.9.
						float fieldRealY = starField.fieldY - (starField.height / 2);
						
						batcher.drawSprite(starField.stars[i].x, fieldRealY - (starField.stars[i].y - fieldRealY), 0, 1.0f, 1.0f, 1.0f, 1.0f, 0.02f, 0.02f, 0, 0, 0, starRegion2);
						batcher.drawSprite(starField.stars[i].x, fieldRealY - (starField.stars[i].y - fieldRealY), 0, starField.stars[i].alpha, starField.stars[i].alpha, starField.stars[i].alpha, starField.stars[i].alpha, 0.05f, 0.05f, 0, 0, 0, starRegion);
					}
				}
				
				batcher.endBatch();
				
				// The twinkle advances after drawing, so each frame shows the state left by the
				// previous update.
				starField.twinkle(deltaTime);				
	        }
	        
	 	    if(THEME == 3 && landscapeMode == false)
	 	    {
				batcher2d.beginBatch(gl, backgroundTexture);	      
	 	       batcher2d.drawSprite(-0.2f, 0.6f, 0, 0.3f,  0.3f, 0, 0, 0, bkgRegions[11]);
	 	       batcher2d.endBatch();
	 	    }
	 	    
	 	    if(randomShootingStar)
	 	    {
	 	    	// Roughly one frame in 300 may launch a star, and only once the current one has
	 	    	// finished, so a random launch never restarts a running star.
	 	    	if(rand.nextInt(300) == 0)
	 	    	{
	 				if(shootingStar.isFinished == true)
	 				{
	 					newShootingStar = true;
	 				}
	 	    	}
	 	    }
	 	    
	 		//Update shooting stars here...
	 		if(newShootingStar)
	 		{
	 			// The angle falls in -90 to -10 degrees, and a start in the right half subtracts
	 			// 80 more, giving -170 to -90. For example, randX 0.3 with a draw of 0.5 gives 0.5
	 			// * 80 - 90 - 80 = -130.
	 			float randAngle = (rand.nextFloat() * 80) - 90;
	 			
	 			if(landscapeMode)
	 			{
		 			// Landscape picks the start across the visible width, -ratio to ratio;
		 			// portrait uses -1 to 1.
		 			float randX = (rand.nextFloat() * (ratio * 2)) - ratio;
		 			
		 			if(randX > 0)
		 				randAngle -= 80;
		 			
		 			shootingStar.setStar(randX, 1.0f, randAngle, 0.2f, 1.0f);					
	 			}
	 			else
	 			{
		 			float randX = (rand.nextFloat() * 2) - 1;
		 			
		 			if(randX > 0)
		 				randAngle -= 80;
		 			
		 			shootingStar.setStar(randX, 1.0f, randAngle, 0.2f, 1.0f);
	 			}
				
	 			newShootingStar = false;
	 		}
	 		
			// A running star's alpha scales its color and width. For themes 3 and 4 it is mirrored
			// about the same base line as the stars, with the angle negated, and update then
			// advances it by deltaTime.
			if(shootingStar.isFinished == false)
			{
				batcher.beginBatch(gl, plasmaAtlas_3);
		    	batcher.drawSprite(shootingStar.x, shootingStar.y, 0, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha / 2, 0.03f, shootingStar.alpha * -0.194f, -0.005f, shootingStar.angle + 180, shootingStarRegion);
		    	
				if(THEME == 3 || THEME == 4)
				{
					float fieldRealY = starField.fieldY - (starField.height / 2);
					
					batcher.drawSprite(shootingStar.x, fieldRealY - (shootingStar.y - fieldRealY), 0, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha, shootingStar.alpha / 2, 0.03f, shootingStar.alpha * -0.194f, -0.005f, -shootingStar.angle + 180, shootingStarRegion);					
				}
		    	
		        batcher.endBatch();
		        
		        shootingStar.update(deltaTime);
			}
		    
			// Perspective for the light paths, with near plane 0.5, far plane 30 and the same
			// aspect range. Each theme's gluLookAt places the eye at z 25.
			gl.glMatrixMode(GL10.GL_PROJECTION);
		    gl.glLoadIdentity();
		    gl.glFrustumf(-ratio, ratio, -1, 1, 0.5f, 30);
		    gl.glMatrixMode(GL10.GL_MODELVIEW);
		    gl.glLoadIdentity();

		    // Themes 1 and 2 draw NUM_PATHS paths. Themes 2 to 4 raise each point by a per-index
		    // step of 1.1, 0.6 or 0.3, so later points on a path sit higher.
		    switch(THEME)
	    	{
				case 1:
					GLU.gluLookAt(gl, 0, 0, 25, 0, 2, 10, 0, 1, 0);
					
					batcher.beginBatch(gl, plasmaAtlas_3);
					
					for(int j = 0; j < NUM_PATHS; j++) // Number of paths...
			        {
			        	for(int i = 0; i < SeedPath.PATH_LENGTH; i++)
			        	{			        		
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * 0.7f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, seedPath[j].seedPoints[i].currHeight + 7.0f, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        	}
			        }

					batcher.endBatch();
					
		    		break;
		    		
				case 2:
					GLU.gluLookAt(gl, 0, 1, 25, 0, 2, 10, 0, 1, 0);
					
					batcher.beginBatch(gl, plasmaAtlas_3);
					
					for(int j = 0; j < NUM_PATHS; j++) // Number of paths...
			        {
			        	for(int i = 0; i < SeedPath.PATH_LENGTH; i++)
			        	{			        		
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * 0.7f) + (i * 1.1f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, seedPath[j].seedPoints[i].currHeight + 7.0f, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        	}
			        }

					batcher.endBatch();
					
		    		break;
		    		
				case 3:
					GLU.gluLookAt(gl, 0, 0, 25, 0, 0, 20, 0, 1, 0);
					
					batcher.beginBatch(gl, plasmaAtlas_3);
					
					// With NUM_PATHS 5 this draws 5 / 2 + 1 = 3 paths. The second sprite per point
					// is the mirror image, with its y offset scaled by -0.7 and its height
					// negated.
					for(int j = 0; j < (NUM_PATHS / 2) + 1; j++) // Number of paths, each with its reflection below the water
			        {
			        	for(int i = 0; i < SeedPath.PATH_LENGTH; i++)
			        	{		
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * 0.7f) + (i * 0.6f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, seedPath[j].seedPoints[i].currHeight + 7.0f, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * -0.7f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, (seedPath[j].seedPoints[i].currHeight + 7.0f) * -1, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        	}
			        }

					batcher.endBatch();
					
		    		break;
		    		
				case 4:
					GLU.gluLookAt(gl, 0, 0, 25, 0, 0, 20, 0, 1, 0);
					
					batcher.beginBatch(gl, plasmaAtlas_3);
					
					for(int j = 0; j < (NUM_PATHS / 2) + 1; j++) // Number of paths, each with its reflection below the water
			        {
			        	for(int i = 0; i < SeedPath.PATH_LENGTH; i++)
			        	{		
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * 0.7f) + (i * 0.3f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, seedPath[j].seedPoints[i].currHeight + 7.0f, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        		batcher.drawSprite(seedPath[j].seedPoints[i].x, seedPath[j].seedPoints[i].y + (seedPath[j].seedPoints[i].currHeight * -0.7f), seedPath[j].seedPoints[i].z, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, seedPath[j].seedPoints[i].alpha - 0.05f, 4f, (seedPath[j].seedPoints[i].currHeight + 7.0f) * -1, 0.5f, 0, 0, plasmaRegions[LIGHT_TEXTURE]);
			        	}
			        }

					batcher.endBatch();
					
		    		break;
	    	}
			        	
			        	// All NUM_PATHS paths are animated even where themes 3 and 4 draw fewer,
			        	// so their state keeps advancing.
			        	for(int j = 0; j < NUM_PATHS; j++)
						{
		        			seedPath[j].shake(deltaTime);			        			
						}
			        	
			        	// Back to the orthographic view for the foreground, which is drawn last so
			        	// it covers the lights.
			        	gl.glMatrixMode(GL10.GL_PROJECTION);
					    gl.glLoadIdentity();
					    gl.glOrthof(-ratio, ratio, -1, 1, -1, 1);
					    gl.glMatrixMode(GL10.GL_MODELVIEW);
					    gl.glLoadIdentity();

				    // Foreground layers scroll by different multiples of mOffset to suggest depth.
				    // In theme 3 portrait at mOffset -1, the hills-right layer moves by -0.7 while
				    // the wide band moves by only -0.2.
				    if(landscapeMode == false)
				    {
				    	switch(THEME)
						{
					    	case 1:
							batcher.beginBatch(gl, plasmaAtlas_3);
							// Theme 1 draws and updates all 40 smoke puffs each frame, beneath the
							// boat layer and with the same 0.7 parallax factor, so the two move
							// together.
							for(int j = 0; j < 40; j++)
							{
								batcher.drawSprite(smoke[j].x + (0.7f * mOffset) + 0.02f, smoke[j].y - 0.12f, 0, smoke[j].alpha, smoke[j].alpha, smoke[j].alpha, smoke[j].alpha, 0.1f, 0.1f, 0, 0, 0, smokeRegion);
								smoke[j].update();
							}
							    	batcher.endBatch();
							    	
							    	batcher2d.beginBatch(gl, backgroundTexture);
							    	
							    	//boatOffset
							    	batcher2d.drawSprite(0.79f + (0.7f * mOffset), -0.43f, 0,  3.12f, 1.14f, 0, 0, 0, bkgRegions[1]);
							    	batcher2d.endBatch();
				        		break;
						
							case 2:
								batcher2d.beginBatch(gl, backgroundTexture);	
							    batcher2d.drawSprite(0.5f * mOffset, -0.74f, 0, 3.75f, 0.52f, 0, 0, 0, bkgRegions[1]);
						    	batcher2d.drawSprite(0.3f + (0.9f * mOffset), -0.63f, 0,  3.75f, 0.73f, 0, 0, 0, bkgRegions[2]);
						    	batcher2d.endBatch();
						    	break;
						    	
					    	case 3:
						    	batcher2d.beginBatch(gl, backgroundTexture);	
						    	
						    	batcher2d.drawSprite(0.25f + (0.2f * mOffset), -0.22f, 0,  2.5f, 0.56f, 0, 0, 0, bkgRegions[1]);
						    	
						    	batcher2d.drawSprite(-0.45f + (0.25f * mOffset), -0.25f, 0,  0.45f, 0.75f, 0, 0, 0, bkgRegions[2]);
						    	
						    	batcher2d.drawSprite(0.05f + (0.35f * mOffset), -0.28f, 0,  0.66f, 0.75f, 0, 0, 0, bkgRegions[3]);
						    	
						    	//hillsRight
						    	batcher2d.drawSprite(-0.35f + (0.7f * mOffset), -0.46f, 0,  0.66f, 0.33f, 0, 0, 0, bkgRegions[4]);
						    	//smallHillsRight
						    	batcher2d.drawSprite(0.7f + (0.6f * mOffset), -0.42f, 0,  0.5f, 0.2f, 0, 0, 0, bkgRegions[5]);
						    	//tree1
						    	batcher2d.drawSprite(0.45f + (0.8f * mOffset), -0.63f, 0,  0.2f, 0.17f, 0, 0, 0, bkgRegions[6]);
						    	batcher2d.drawSprite(0.65f + (0.9f * mOffset), -0.76f, 0,  0.2f, 0.2f, 0, 0, 0, bkgRegions[8]);
						    	//trees
						    	batcher2d.drawSprite(-0.1f + (0.9f * mOffset), -0.7f, 0,  0.2f, 0.2f, 0, 0, 0, bkgRegions[7]);
						    	
						    	batcher2d.endBatch();
					    		break;
					    		
						    case 4:
						    	batcher2d.beginBatch(gl, backgroundTexture);	      
						    	batcher2d.drawSprite(0.1f + (0.2f * mOffset), -0.255f, 0,  1.6f, 0.3f, 0, 0, 0, bkgRegions[1]);		    	
						    	batcher2d.endBatch();
						    	break;
						}
				    }
				    else
				    {
				    	switch(THEME)
						{
					    	case 1:
							batcher.beginBatch(gl, plasmaAtlas_3);
							for(int j = 0; j < 40; j++)
							{
								// Uses the same 0.2 factor as the landscape boat layer below,
								// keeping the smoke attached to it.
								batcher.drawSprite(smoke[j].x + (0.2f * mOffset) - 0.88f, smoke[j].y + 0.07f, 0, smoke[j].alpha, smoke[j].alpha, smoke[j].alpha, smoke[j].alpha, 0.1f, 0.1f, 0, 0, 0, smokeRegion);
								smoke[j].update();
							}
							batcher.endBatch();

							batcher2d.beginBatch(gl, backgroundTexture);
			    	    	//boatOffset
			    	    	batcher2d.drawSprite(0.2f * mOffset, -0.3f, 0,  4f, 1.46f, 0, 0, 0, bkgRegions[1]);
			    	    	batcher2d.endBatch();
							break;
							
							case 2:
								batcher2d.beginBatch(gl, backgroundTexture);	
							    batcher2d.drawSprite(0.4f * mOffset, -0.8f, 0, 4.0f, 0.55f, 0, 0, 0, bkgRegions[1]);
						    	batcher2d.drawSprite(0.4f + (0.8f * mOffset), -0.7f, 0,  4.0f, 0.78f, 0, 0, 0, bkgRegions[2]);
						    	batcher2d.endBatch();
						    	break;
						    	
						    case 3:
						    	batcher2d.beginBatch(gl, backgroundTexture);	      
						    	batcher2d.drawSprite(0.2f * mOffset, -0.22f, 0,  4.0f, 0.9f, 0, 0, 0, bkgRegions[1]);		    	
						    	batcher2d.drawSprite(-1.6f + (0.25f * mOffset), -0.25f, 0,  0.6f, 1.0f, 0, 0, 0, bkgRegions[2]);
						    	batcher2d.drawSprite(-0.4f + (0.35f * mOffset), -0.28f, 0,  0.88f, 1.0f, 0, 0, 0, bkgRegions[3]);
						    	//hillsRight
						    	batcher2d.drawSprite(-1.4f + (0.7f * mOffset), -0.46f, 0,  1.0f, 0.5f, 0, 0, 0, bkgRegions[4]);
						    	//smallHillsRight
						    	batcher2d.drawSprite(0.7f + (0.6f * mOffset), -0.42f, 0,  0.75f, 0.3f, 0, 0, 0, bkgRegions[5]);
						    	//tree1
						    	batcher2d.drawSprite(0.35f + (0.8f * mOffset), -0.63f, 0,  0.2f, 0.17f, 0, 0, 0, bkgRegions[6]);
						    	batcher2d.drawSprite(1.25f + (0.9f * mOffset), -0.76f, 0,  0.2f, 0.2f, 0, 0, 0, bkgRegions[8]);
						    	//trees
						    	batcher2d.drawSprite(-0.4f + (0.9f * mOffset), -0.7f, 0,  0.2f, 0.2f, 0, 0, 0, bkgRegions[7]);
						    	batcher2d.endBatch();
						    	break;
						    	
						    case 4:
						    	batcher2d.beginBatch(gl, backgroundTexture);	      
						    	batcher2d.drawSprite(0.1f + (0.2f * mOffset), -0.25f, 0,  4.0f, 0.8f, 0, 0, 0, bkgRegions[1]);		    	
						    	batcher2d.endBatch();
						    	break;
						}
				    }

				    // Relies on fontTexture and fixedFont, which exist only if STATS_MODE was set
				    // when the surface was created.
				    if(STATS_MODE)
				    {
				    	frameCount++;
				    	
				    	// Every 11th frame the rate is taken from that frame's gap alone: 1000 /
				    	// (ms since the last frame + 1) in long division, so 32 ms gives 1000 / 33
				    	// = 30. The first measurement uses lastFrameTime 0 and therefore reads 0.
				    	if(frameCount > 10)
				    	{
				    		frameRate = 1000L / (System.currentTimeMillis() - lastFrameTime + 1L);
				    		frameRateString = String.valueOf(frameRate);
				    		frameCount = 0;
				    	}
				    	
				    	batcher2d.beginBatch(gl, fontTexture);
				    	fixedFont.drawText(batcher2d, "Delay: " + String.valueOf(WALLPAPER_SPEED), -0.45f, 0.85f);
				    	fixedFont.drawText(batcher2d, frameRateString + "FPS", -0.45f, 0.76f);
				    	batcher2d.endBatch();
				    	
				    	// Stamped after the text is drawn, so the next gap spans the rest of this
				    	// frame and the wait until the next one.
				    	lastFrameTime = System.currentTimeMillis();
				    }
	        }
	        
	        // Schedule the next frame, the engine renders only when dirty
	        draw_handler.post(draw_run);
			}
		}
	
	/**
	 * Fits the star field to the background sprite of the current theme and orientation. Each
	 * height passed repeats that sprite's height, and in landscape the centre and the width of 4
	 * match it as well. Nothing happens while TWINKLE_MODE is off or for a THEME outside 1 to 4;
	 * it runs at each load and after each surface change.
	 */
	public void updateStarfield()
    {
    	if(TWINKLE_MODE)
    	{
    		if(!landscapeMode)
    		{
				switch(THEME)
		    	{
					case 1:
				    	starField.setDimensions(0f, 0.35f, 2.0f, 1.56f);
						break;

					case 2:
				    	starField.setDimensions(0f, 0f, 2.0f, 2.0f);
						break;
	    				
	    			case 3:
	    				starField.setDimensions(0f, 0.4f, 2.0f, 1.2f);
						break;
	    				
	    			case 4:
	    				starField.setDimensions(0f, 0.5f, 2.0f, 1.5f);
						break;
		    	}
    			
    		}
    		else
    		{
				switch(THEME)
		    	{
					case 1:
				    	starField.setDimensions(0f, 0.45f, 4.0f, 2.0f);
						break;

					case 2:
				    	starField.setDimensions(0f, 0f, 4.0f, 3.0f);
						break;
	    				
	    			case 3:
	    				starField.setDimensions(0f, 0.74f, 4.0f, 1.82f);
						break;
	    				
	    			case 4:
	    				starField.setDimensions(0f, 0.75f, 4.0f, 2.0f);
						break;
		    	}
    		}	
    	}
    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		
		// A 1080x1920 surface gives 0.5625 and a 1920x1080 one gives about 1.78.
		ratio = (float) width / height;
		
		trueScreenHeight = height;
		trueScreenWidth = width;
		
		// Only height > width counts as portrait, so a square surface is treated as landscape.
		if(height > width)
		{
			landscapeMode = false;
		}
		else
		{
			landscapeMode = true;
		}
	    
		// The star bounds depend on orientation, so they are refitted after every size change.
		updateStarfield();
	}
	
	/**
	 * The engine calls this after cancelling draw_run, both on surface destruction and on engine
	 * destruction. It disposes the three textures but keeps the objects, and the next
	 * onSurfaceCreated replaces them.
	 */
	public void release() 
	{
		// The textures and the GL handle come from onSurfaceCreated; a texture it has not made yet
		// has nothing to release.
		if(plasmaAtlas_3 != null)
			plasmaAtlas_3.dispose(glHandle);
		if(backgroundTexture != null)
			backgroundTexture.dispose(glHandle);
		if(loadingTexture != null)
			loadingTexture.dispose(glHandle);
		
		System.gc();
	}
	}

}
