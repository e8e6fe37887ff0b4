package themecolors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import attrs.ThemeAttrs;

/**
 * Helpers for reading colors from the current activity theme.
 */
public abstract class ThemeColors
{
    /**
     * Scales the alpha of the color by alphaFactor (0 to 255).
     */
    public static int withAlpha(int baseColor, int alphaFactor)
    {
        // Integer division rounds down: alpha 200 with factor 128 gives 200 * 128 / 255 = 100. A
        // factor outside 0 to 255 can push alpha out of range, which setAlphaComponent rejects.
        int alpha = Color.alpha(baseColor) * alphaFactor / 255;
        return ColorUtils.setAlphaComponent(baseColor, alpha);
    }


    /**
     * Returns the color of the theme attribute, or {@code fallbackColor} if it isn't set.
     */
    public static int getThemeColor(Context context, int attr, int fallbackColor)
    {
        final TypedValue typedValue = ThemeAttrs.resolve(context, attr);
        if (typedValue != null) {
            return resolveColor(context, typedValue);
        }
        return fallbackColor;
    }

    public static int getColorByAttrName(Context context, int defStyleAttr, String attrName)
    {
        final TypedValue typedValue = ThemeAttrs.resolveNamed(
            context,
            defStyleAttr,
            attrName);
        return resolveColor(context, typedValue);
    }

    /**
     * Resolves the color of a theme attribute in the view's context.
     *
     * @param view the underlying Context will be used to get the color.
     */
    public static int getViewColor(View view, int attr)
    {
        final TypedValue typedValue = ThemeAttrs.resolveForView(view, attr);
        return resolveColor(view.getContext(), typedValue);
    }

    /**
     * Shortcut for {@code ThemeColors.getThemeColor(view.getContext(), attr, defaultColor)}
     *
     * @param view the underlying Context will be used to get the color.
     */
    public static int getViewColorOrDefault(View view, int attr, int defaultColor)
    {
        return getThemeColor(view.getContext(), attr, defaultColor);
    }

    /**
     * Resolves a ColorStateList from a theme attribute resource ID,
     * returning the {@code defaultColorStateList} in case of the attribute does not exist in this theme.
     */
    public static ColorStateList getColorStateListOrDefault(Context context,
                                                            int attr,
                                                            ColorStateList defaultColorStateList)
    {
        final TypedValue value = ThemeAttrs.resolve(context, attr);
        ColorStateList result = null;
        if (value != null) {
            result = resolveColorStateList(context, value);
        }
        return result != null ? result : defaultColorStateList;
    }

    /**
     * @return The {@link ColorStateList} specified by the given {@code attrResId} in the given
     * {@code context}'s theme, or {@code null} if no such {@link ColorStateList} can be
     * found
     */
    public static ColorStateList getColorStateList(Context context, int attrResId)
    {
        final TypedValue value = ThemeAttrs.resolve(context, attrResId);
        if (value == null) {
            // The specified attr was not found
            return null;
        }
        final int colorResId = value.resourceId;
        if (colorResId != 0) {
            // Use the ColorResId directly
            return ContextCompat.getColorStateList(context, colorResId);
        }
        final int color = value.data;
        // A color of 0 (fully transparent black) counts as not found here and yields null, whereas
        // resolveColorStateList would wrap it.
        if (color != 0) {
            // Use the color directly
            return ColorStateList.valueOf(color);
        }
        return null;
    }

    /**
     * Determines whether a color should be classified as "light".
     */
    public static boolean isLightColor(int color)
    {
        // Transparent is never light. Luminance runs from 0 to 1; mid-gray 0xFF808080 comes to
        // about 0.22, so it counts as dark.
        return (color != Color.TRANSPARENT) && (ColorUtils.calculateLuminance(color) > 0.5);
    }

    /**
     * Draws {@code foreground} over {@code background}.
     */
    public static int compositeColors(int background, int foreground)
    {
        // ColorUtils takes the foreground first, so the arguments are swapped here.
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int overlayColor(int baseColor, int overlayingColor, float fraction)
    {
        // fraction scales the overlay's own alpha: an opaque overlay at 0.2 gets round(255 * 0.2)
        // = 51. The scaled alpha must stay within 0 to 255, so fraction belongs in 0 to 1 for any
        // overlay with non-zero alpha.
        int adjustedOverlayColor = ColorUtils.setAlphaComponent(overlayingColor, Math.round(Color.alpha(overlayingColor) * fraction));
        return compositeColors(baseColor, adjustedOverlayColor);
    }

    /**
     * baseColor and overlayingColor are theme attribute ids resolved in the view's context, not
     * color values.
     */
    public static int blendViewColors(View view, int baseColor, int overlayingColor, float fraction)
    {
        int colorBack = ThemeColors.getViewColor(view, baseColor);
        int colorFore = ThemeColors.getViewColor(view, overlayingColor);
        return ThemeColors.overlayColor(colorBack, colorFore, fraction);
    }


    /**
     * typedValue must be non-null. A non-zero resourceId means the attribute points to a color
     * resource, which is looked up; otherwise data holds the color itself.
     */
    private static int resolveColor(Context context, TypedValue typedValue)
    {
        int colorReference = typedValue.resourceId;
        if (colorReference != 0) {
            return ContextCompat.getColor(context, colorReference);
        }
        return typedValue.data;
    }

    private static ColorStateList resolveColorStateList(Context context, TypedValue typedValue)
    {
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        }
        return ColorStateList.valueOf(typedValue.data);
    }

}
