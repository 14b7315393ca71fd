/*
 * Loads a drawable resource into an OpenGL 2D texture, sets its filtering and wrapping, and
 * optionally builds mipmaps. It then exposes helpers for binding the texture to a texture unit.
 * Each nested subclass loads one fixed drawable and publishes named RectF regions in normalized
 * texture coordinates, where 0..1 spans the whole image on each axis. Every GL call here needs a
 * current GL context on the calling thread, including those in the constructors. bind selects a
 * unit and binds in one step, while setupBatch and batchBind split those two steps so a unit can
 * be chosen once and atlases rebound onto it.
 */
package com.pelrolia.rif.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pelrolia.rif.R;

public class TextureAtlas {
  /**
   * Region spanning the entire texture, for sprites that use the whole image.
   */
  public static final RectF FullTexture = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

  /**
   * Texture name from glGenTextures; the constructor guarantees it is nonzero.
   */
  private int mTextureDataHandle;
  /**
   * Set when mipmaps were generated after upload.
   */
  private boolean mHasMipMaps;

  /**
   * Uses linear filtering (trilinear when mip maps are generated) and repeat wrapping.
   */
  public TextureAtlas(Context context, int textureResourceID, boolean useMipMaps) {
    // Mipmapped textures get trilinear minification; others fall back to plain linear.
    // Magnification is always linear and both axes repeat.
    this(context, textureResourceID, useMipMaps,
        (useMipMaps) ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR,
        GLES20.GL_LINEAR, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
  }

  /**
   * The steps are ordered: the handle is generated, the bitmap is decoded, then the texture is
   * bound so the parameter calls and upload target it. Mipmaps are built last from the uploaded
   * level 0. The texture stays bound on the active unit afterwards.
   */
  public TextureAtlas(Context context, int textureResourceID, boolean useMipMaps, int minFilter, int magFilter, int wrapS, int wrapT) {
    // create a texture id for the resource
    final int[] textureHandle = new int[1];
    mHasMipMaps = useMipMaps;
    GLES20.glGenTextures(1, textureHandle, 0);

    // GL never hands out 0 as a texture name, so 0 means generation failed and construction aborts
    // before any decoding.
    if (textureHandle[0] == 0) {
      throw new RuntimeException("Error loading texture.");
    }

    mTextureDataHandle = textureHandle[0];
    // With inScaled off, the bitmap keeps the resource's pixel size regardless of screen density.
    final BitmapFactory.Options options = new BitmapFactory.Options();

    // No pre-scaling
    options.inScaled = false;
    // Read in the resource
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textureResourceID, options);

    // bind texture to this one
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
    // GL_TEXTURE_MIN_FILTER -> texture minifying function
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
    // GL_TEXTURE_MAG_FILTER -> texture magnification function
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
    // GL_TEXTURE_WRAP_S | GL_TEXTURE_WRAP_T -> texture coordinate U | V
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
    // With GL_REPEAT on both axes, a coordinate such as 1.25 samples the same texel as 0.25.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);

    // Load the bitmap into the bound texture.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

    // the pixel data now lives in the texture, free the bitmap
    bitmap.recycle();
    // glGenerateMipmap derives every smaller level from level 0, so it must follow texImage2D. The
    // hint only asks for quality and is not binding.
    if (mHasMipMaps) {
      GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }
  }

  /**
   * Raw GL texture name, for callers that bind or pass it to GL themselves.
   */
  public int getGLDataHandle() {
    return mTextureDataHandle;
  }

  /**
   * Expects a GL_TEXTUREn constant such as GL_TEXTURE0, not a plain unit index. It only selects
   * the unit and binds nothing.
   */
  public void setupBatch(int whichTexture) {
    // Make unit the "active" one: all functions changing
    // parameters, binding, etc. affect this one.
    GLES20.glActiveTexture(whichTexture);
  }

  /**
   * Binds to whichever unit is currently active, so setupBatch (or another glActiveTexture) must
   * run first.
   */
  public void batchBind() {
    // unit needs to be bound before draw
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
  }

  /**
   * Same effect as setupBatch(whichTexture) followed by batchBind().
   */
  public void bind(int whichTexture) {
    // set the active unit
    setupBatch(whichTexture);

    // Bind in the texture for rendering
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
  }

  /**
   * Regions are quadrants of the tree image, and the Sml variants take the 0.15 x 0.15 corner at
   * each square's top-left.
   */
  public static class TreeAtlas extends TextureAtlas {
    // TextureAtlas("wf_tree.png")
    public static final RectF blackSquare = new RectF(0.0f, 0.0f, 0.5f, 0.5f);
    public static final RectF blackSquareSml = new RectF(0.0f, 0.0f, 0.15f, 0.15f);

    public static final RectF alphaSquare = new RectF(0.5f, 0.0f, 1.0f, 0.5f);
    public static final RectF alphaSquareSml = new RectF(0.5f, 0.0f, 0.65f, 0.15f);

    public static final RectF blackTriangle = new RectF(0.0f, 0.5f, 0.5f, 1.0f);
    /**
     * The corners are listed reversed relative to blackTriangle (left 0.5 > right 0.0, top 1.0 >
     * bottom 0.5). It covers u 0..0.5, v 0.5..1 with both directions running backwards, so width()
     * and height() come out negative.
     */
    public static final RectF alphaTriangle = new RectF(0.5f, 1.0f, 0.0f, 0.5f);

    public TreeAtlas(Context context) {
      super(context, R.drawable.wf_tree, true);
    }
  }

  /**
   * A 4 x 2 grid of 0.25 x 0.5 cells; the top row holds bolts and the bottom row three more,
   * leaving cell u 0.75..1, v 0.5..1 unnamed.
   */
  public static class ProjectilesAtlas extends TextureAtlas {
    // TextureAtlas(projectiles)
    public static final RectF laserBolt = new RectF(0.0f, 0.0f, 0.25f, 0.5f);
    public static final RectF dualBolt = new RectF(0.25f, 0.0f, 0.50f, 0.5f);
    public static final RectF bigBolt = new RectF(0.50f, 0.0f, 0.75f, 0.5f);
    public static final RectF triBolt = new RectF(0.75f, 0.0f, 1.0f, 0.5f);

    public static final RectF missile = new RectF(0.0f, 0.5f, 0.25f, 1.0f);
    public static final RectF miniNuke = new RectF(0.25f, 0.5f, 0.50f, 1.0f);
    public static final RectF grenade = new RectF(0.50f, 0.5f, 0.75f, 1.0f);

    public ProjectilesAtlas(Context context) {
      super(context, R.drawable.projectiles, true);
    }
  }

  public static class RobotAtlas extends TextureAtlas {
    // TextureAtlas("robot_bw_semi.png")
    public static final RectF tex3x3 = new RectF(0.0f, 0.0f, 0.6875f, 0.6875f);
    public static final RectF tex1x3 = new RectF(0.6875f, 0.0f, 1.0f, 0.6875f);
    public static final RectF tex2x1 = new RectF(0.0f, 0.6875f, 0.5f, 1.0f);
    public static final RectF tex1x1 = new RectF(0.5f, 0.6875f, 0.8125f, 1.0f);

    public RobotAtlas(Context context) {
      super(context, R.drawable.robot_bw_semi, true);
    }
  }

  public static class HumanAtlas extends TextureAtlas {
    // TextureAtlas("human_bw_semi.png")
    public static final RectF texBody = new RectF(0.0f, 0.0f, 0.6875f, 0.6875f);
    public static final RectF tex1x2 = new RectF(0.6875f, 0.0f, 1.0f, 0.5f);
    public static final RectF tex1x1 = new RectF(0.0f, 0.6875f, 0.3125f, 1.0f);

    public HumanAtlas(Context context) {
      super(context, R.drawable.human_bw_semi, true);
    }
  }

  /**
   * Tile regions; the Full variants are the tiles inset by TileBorder.
   */
  public static class TilesAtlas extends TextureAtlas {
    // TextureAtlas("wf_tiles_tex.png")
    public static final float TileBorder = 0.0078125f;

    /**
     * Tiles occupy the four quadrants: BlackTile is top-left, AlphaTile bottom-left, SemiAlphaTile
     * top-right and DestructiveTile bottom-right.
     */
    public static final RectF BlackTile = new RectF(0.0f, 0.0f, 0.5f, 0.5f);
    public static final RectF AlphaTile = new RectF(0.0f, 0.5f, 0.5f, 1.0f);
    public static final RectF SemiAlphaTile = new RectF(0.5f, 0.0f, 1.0f, 0.5f);
    public static final RectF DestructiveTile = new RectF(0.5f, 0.5f, 1.0f, 1f);

    /**
     * These are copies made through the RectF copy constructor, so insetting them leaves the Tile
     * regions untouched. Static initializers run in textual order, so the Tile rects exist before
     * they are copied and the copies exist before the static block shrinks them.
     */
    public static final RectF BlackFull = new RectF(TilesAtlas.BlackTile);
    public static final RectF AlphaFull = new RectF(TilesAtlas.AlphaTile);
    public static final RectF SemiAlphaFull = new RectF(TilesAtlas.SemiAlphaTile);
    public static final RectF DestructiveFull = new RectF(TilesAtlas.DestructiveTile);

    static {
      // inset pulls each side in by TileBorder. BlackFull becomes 0.0078125..0.4921875 on both
      // axes.
      BlackFull.inset(TilesAtlas.TileBorder, TilesAtlas.TileBorder);
      AlphaFull.inset(TilesAtlas.TileBorder, TilesAtlas.TileBorder);
      SemiAlphaFull.inset(TilesAtlas.TileBorder, TilesAtlas.TileBorder);
      DestructiveFull.inset(TilesAtlas.TileBorder, TilesAtlas.TileBorder);
    }

    public TilesAtlas(Context context) {
      super(context, R.drawable.wf_tiles_tex, true);
    }
  }

}
