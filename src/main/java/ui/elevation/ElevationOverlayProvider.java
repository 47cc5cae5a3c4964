/*
 * Tints surface-colored backgrounds to show elevation, following Material's elevation overlay. The
 * constructor reads the theme's overlay switch, overlay, accent and surface colors, and the
 * display density once. applyElevationOverlay then works only from those fields. Only colors whose
 * opaque form equals the surface color are changed, and the input's own alpha is kept in the
 * result.
 */
package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import attrs.AttributeResolver;

import com.google.android.material.color.MaterialColors;

import com.shoptalk.eu.mobile.R;

import graphics.ColorMath;

public final class ElevationOverlayProvider {
  public final int accentColor;
  public final int overlayColor;
  /**
   * Math.round(5.1) gives 5, so the accent is laid on with an alpha of 5 out of 255.
   */
  public static final int OVERLAY_ACCENT_COLOR_ALPHA = (int) Math.round(5.1000000000000005d);

  public final boolean overlayEnabled;
  public final float density;
  public final int surfaceColor;

  public ElevationOverlayProvider(Context context) {
    boolean enabled =
            AttributeResolver.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
    int overlay = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
    int accent = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
    int surface = MaterialColors.getColor(context, R.attr.colorSurface, 0);
    float displayDensity = context.getResources().getDisplayMetrics().density;
    this.overlayEnabled = enabled;
    this.overlayColor = overlay;
    this.accentColor = accent;
    this.surfaceColor = surface;
    this.density = displayDensity;
  }

  public final int applyElevationOverlay(int color, float elevation) {
    float alphaFraction = 0.0F;
    if (this.overlayEnabled) {
      // The comparison uses the color made opaque, so a translucent surface color still matches.
      if (ColorMath.withAlpha(color, 255) == this.surfaceColor) {
        float density = this.density;
        // With zero or negative density or elevation, alphaFraction stays 0. The color is then
        // kept, and no accent is added.
        if (!(density <= 0.0F) && !(elevation <= 0.0F)) {
          // Overlay strength grows with the logarithm of the elevation in dp, capped at 1.
          float ratio = elevation / density;
          // Example: elevation 8 px at density 2 gives 4 dp. log1p(4) is about 1.609, times 4.5 is
          // 7.24, plus 2 is 9.24, over 100 gives a fraction of about 0.092.
          alphaFraction = ((float)Math.log1p((double)ratio) * 4.5F + 2.0F) / 100.0F;
          alphaFraction = Math.min(alphaFraction, 1.0F);
        }

        int alpha = Color.alpha(color);
        int blended = ColorMath.withAlpha(color, 255);
        blended = MaterialColors.layer(blended, this.overlayColor, alphaFraction);
        // An accent color of 0 means no accent is set, so that layer is skipped.
        if (alphaFraction > 0.0F && this.accentColor != 0) {
          blended = ColorMath.composite(ColorMath.withAlpha(this.accentColor, OVERLAY_ACCENT_COLOR_ALPHA), blended);
        }

        // The original alpha is put back on the blended opaque color.
        color = ColorMath.withAlpha(blended, alpha);
      }
    }

    return color;
  }
}
