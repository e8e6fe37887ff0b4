package app.drawer;

/**
 * One row of the navigation drawer: a category, which shows its record count, or an action, whose
 * count stays -1.
 */
public class DrawerItem {
    public String title;
    /**
     * -1 means no icon.
     */
    public int iconRes;
    public int count = -1;
    public boolean selected;
    public boolean hasSeparator;
    public boolean active;
    public boolean promo;
    public boolean highlighted;

    public DrawerItem(String title, int iconRes, boolean hasSeparator) {
        this.title = title;
        this.iconRes = iconRes;
        this.hasSeparator = hasSeparator;
    }

    public DrawerItem(String title, int iconRes, boolean hasSeparator, boolean selected) {
        this(title, iconRes, hasSeparator);
        this.selected = selected;
    }

    public DrawerItem(String title, int iconRes, boolean hasSeparator, int count, boolean selected) {
        this(title, iconRes, hasSeparator, selected);
        this.count = count;
    }

    public DrawerItem(String title, int iconRes, int count) {
        this(title, iconRes, false);
        this.count = count;
    }
}
