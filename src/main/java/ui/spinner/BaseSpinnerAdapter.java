/*
 * Base adapter for a spinner dropdown that inflates one tinted TextView row per item and reuses
 * rows through a view holder. Subclasses supply the items, the count and the position-to-item
 * mapping. hiddenCount and hiddenDisabled are stored here only for subclasses to read in getCount
 * and getItem. Text colour and background are applied only when a row is first inflated, so rows
 * already created keep their old styling after the setters run.
 */
package ui.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaredrummler.materialspinner.R;

import java.util.List;

public abstract class BaseSpinnerAdapter<T> extends BaseAdapter {

    private final Context context;
    private int textColor;
    private int backgroundRes;

    private int hiddenCount;
    private boolean hiddenDisabled;

    public BaseSpinnerAdapter(Context context) {
        this.context = context;
    }

    public abstract T getItemAt(int position);

    public String getItemText(int position) {
        // Goes through getItem rather than getItemAt, so any offset a subclass applies in getItem
        // also applies to the displayed text.
        return getItem(position).toString();
    }

    public abstract List<T> getItems();

    public int getHiddenCount() {
        return hiddenCount;
    }

    public boolean isHiddenDisabled() {
        return hiddenDisabled;
    }

    public void setHiddenCount(int hiddenCount) {
        this.hiddenCount = hiddenCount;
    }

    public BaseSpinnerAdapter<T> setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    @Override
    public abstract int getCount();

    @Override
    public abstract T getItem(int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Styling happens only for new rows; recycled rows are found through the holder stored as
        // the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ms__list_item, parent, false);
            textView = convertView.findViewById(R.id.tv_tinted_spinner);
            textView.setTextColor(textColor);
            // 0 means no background resource was set, so the layout's default is kept.
            if (backgroundRes != 0) {
                textView.setBackgroundResource(backgroundRes);
            }

            // RTL direction is set from the context's configuration when each row is inflated.
            if (isRTL()) {
                textView.setTextDirection(TextView.TEXT_DIRECTION_RTL);
            }

            convertView.setTag(new ItemViewHolder(textView));

        } else {
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            textView = holder.textView;
        }

        textView.setText(getItemText(position));

        return convertView;
    }

    public void setHiddenDisabled(boolean disabled) {
        hiddenDisabled = disabled;
    }

    public BaseSpinnerAdapter<T> setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    private boolean isRTL() {
        return context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private static class ItemViewHolder {
        private TextView textView;

        private ItemViewHolder(TextView textView) {
            this.textView = textView;
        }
    }

}
