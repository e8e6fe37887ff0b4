/*
 * Shows DrawerItem categories in a list, one row per item with an icon, a title and a count.
 * loadColors reads the theme colors once into fields, and getView paints each row in either the
 * accent or the normal colors according to the item's selected flag. Rows are reused through a
 * holder stored in the view's tag. A tap sends the row position to the CategoryClickListener given
 * to the constructor.
 */
package app.ui.lists;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.List;

import app.drawer.DrawerItem;

public class CategoryAdapter extends ArrayAdapter {
    private Context context;
    private List items;
    private CategoryClickListener listener;
    private int textColor;
    private int accentColor;
    private int iconColor;
    private boolean selectionEnabled = false;

    public CategoryAdapter(
            Context context,
            List items,
            CategoryClickListener listener
    ) {
        super(context, R.layout.drawer_list_item, items);
        this.context = context;
        this.items = items;
        this.listener = listener;
        // Colors are cached here and getView only reads the fields, so after a theme change
        // loadColors must run again before rows are redrawn.
        loadColors();
    }

    /**
     * The row position is passed on as the category id; the clicked view is not used.
     */
    private void onItemClick(int categoryId, View view) {
        listener.onCategorySelected(categoryId);
    }

    public void loadColors() {
        this.textColor = androidx.core.content.ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnBackground));
        this.accentColor = androidx.core.content.ContextCompat.getColor(this.context, R.color.colorPrimary);
        this.iconColor = androidx.core.content.ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant));
    }

    public void enableSelection() {
        this.selectionEnabled = true;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final DrawerItem item = (DrawerItem) this.items.get(position);
        CategoryViewHolder holder;
        if (convertView == null) {
            // The context must be an Activity, because new rows are inflated with its layout
            // inflater; child views are looked up once here and kept in the holder tag for reuse.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(R.layout.simple_category_list_item, null);
            holder = new CategoryViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.icon = (AppCompatImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.count = (TextView) convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        // Bound on every call, so a reused row reports its current position.
        holder.container.setOnClickListener((v)->{
            this.onItemClick(position, v);
        });
        // An iconRes of -1 means the item has no icon, and clearing the image stops a reused row
        // from showing the previous item's icon.
        if (item.iconRes == -1) {
            holder.icon.setImageDrawable(null);
        } else {
            int resId = item.iconRes;
            // mutate gives this drawable its own state, so the tint does not reach other drawables
            // loaded from the same resource.
            Drawable drawable = DrawableCompat.wrap(
                    androidx.core.content.ContextCompat.getDrawable(this.context,
                            resId).mutate());
            DrawableCompat.setTint(drawable, item.selected ? this.accentColor : this.iconColor);
            holder.icon.setImageDrawable(drawable);
        }
        // A negative count blanks the number and keeps the row from being selected or activated,
        // but the text colors still follow item.selected: a selected item with count -1 shows no
        // number, no selected background and accent text, while count 3 shows "3" and the selected
        // background.
        holder.count.setText(item.count >= 0 ? String.format("%d", item.count) : "");
        holder.title.setText(item.title);
        holder.container.setSelected(item.count >= 0 ? item.selected : false);
        holder.container.setActivated(item.count >= 0 ? item.selected : false);
        holder.title.setTextColor(item.selected ? this.accentColor : this.textColor);
        holder.count.setTextColor(item.selected ? this.accentColor : this.textColor);
        return convertView;
    }

    static class CategoryViewHolder {
        TextView title;
        RelativeLayout container;
        AppCompatImageView icon;
        TextView count;

    }


    /**
     * Receives the tapped row's position as categoryId.
     */
    public interface CategoryClickListener {
        void onCategorySelected(int categoryId);
    }
}
