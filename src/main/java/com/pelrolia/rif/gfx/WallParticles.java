package com.pelrolia.rif.gfx;

import android.content.Context;
import android.graphics.RectF;

import java.util.List;

/**
 * The debris of a destroyed wall or tree: one textured cube a particle, moved like
 * CubeParticle.drawParticles moves its particles.
 */
public class WallParticles {
  private final Cube mCube;

  public WallParticles(Context context, TextureAtlas texture, RectF textureMap) {
    mCube = new Cube(new ShaderProgram.GradientTextureShader(context), texture, textureMap, false, false, 1, 1, 1, 1);
  }

  /**
   * factor is the time used in the motion formula; rotFactor scales each particle's rotation.
   */
  public void drawParticles(List<Particle> particleList, float x, float y, float z, float scale, float factor,
                            float rotFactor, float red, float green, float blue, float alpha) {
    mCube.batchSetup();
    for (Particle p : particleList) {
      // Position is start + v*t + a*t^2/2, with factor as t; rotation 80 degrees per unit.
      mCube.draw(x + p.X + p.VX * factor + p.AX * factor * factor / 2.f,
          y + p.Y + p.VY * factor + p.AY * factor * factor / 2.f,
          z + p.Z + p.VZ * factor + p.AZ * factor * factor / 2.f,
          p.RX * rotFactor * 80.f, p.RY * rotFactor * 80.f, p.RZ * rotFactor * 80.f,
          red, green, blue, scale, alpha);
    }
  }
}
