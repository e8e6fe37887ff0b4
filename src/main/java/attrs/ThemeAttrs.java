package attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes for ThemeColors.
 */
public abstract class ThemeAttrs {

    /**
     * Returns the attribute's value in the context's theme, or null if the theme doesn't set it.
     */
    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /**
     * Like resolve, but an attribute the theme doesn't set is an error naming attrName.
     */
    public static TypedValue resolveNamed(Context context, int attr, String attrName) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(attrName + " is not set in the theme of " + context);
        }
        return value;
    }

    public static TypedValue resolveForView(View view, int attr) {
        return resolveNamed(view.getContext(), attr, view.getResources().getResourceName(attr));
    }
}
