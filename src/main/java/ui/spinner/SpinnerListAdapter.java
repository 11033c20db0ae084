/*
 * List-backed spinner adapter that hides one entry from the dropdown. Unless hiding is disabled or
 * the list has a single item, getCount drops one entry and getItem shifts positions at or past
 * hiddenCount up by one.
 */
package ui.spinner;

import android.content.Context;

import java.util.List;

public class SpinnerListAdapter<T> extends BaseSpinnerAdapter<T> {

    private final List<T> items;

    public SpinnerListAdapter(Context context, List<T> items) {
        super(context);
        this.items = items;
    }

    @Override
    public T getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // Example: 4 items with hiding enabled give a count of 3; a single item is always counted.
        return (size == 1 || isHiddenDisabled()) ? size : size - 1;
    }

    @Override
    public T getItem(int position) {
        // Example: 4 items and hiddenCount 2 map positions 0 and 1 to items 0 and 1, and position
        // 2 to item 3, so item 2 is skipped.
        return (isHiddenDisabled() || position < getHiddenCount() || items.size() == 1)
                ? items.get(position) : items.get(position + 1);
    }

}
