/*
 * Renders ListItem rows from item_setting: a title, an optional subtitle, an optional action
 * button and an optional switch, all following the item's enabled flag. Row taps, button taps and
 * switch changes go to a single Listener along with the row's position. A switch change also
 * writes the new state back into the ListItem before the listener runs. Because rows are reused,
 * every bind sets the text, visibility and enabled state of every view.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.mantrashakti.R;

import java.util.List;

import model.ListItem;

/**
 * Settings rows: title and subtitle, plus an action button or a switch when the item has one. The
 * list is SettingsActivity's own, refilled in place.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
    private Context context;
    private List<ListItem> items;
    /**
     * Must be set before the user interacts with a row, because all three handlers call it
     * directly.
     */
    private Listener listener;

    public SettingsAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ListItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        // A null subtitle hides the view with GONE so the title takes its space; an empty string
        // keeps the view visible.
        holder.subtitle.setVisibility(item.getSubtitle() == null ? View.GONE : View.VISIBLE);
        holder.itemView.setEnabled(item.isEnabled());

        holder.action.setText(item.getActionText());
        // The button appears only when actionText is non-null, which only the action-text
        // constructor can set.
        holder.action.setVisibility(item.getActionText() == null ? View.GONE : View.VISIBLE);
        holder.action.setEnabled(item.isEnabled());

        // The listener is removed first so binding a recycled row does not report a toggle.
        holder.toggle.setOnCheckedChangeListener(null);
        // isChecked reads a missing switch state (null) as false, so rows without a switch still
        // get a defined checked state.
        holder.toggle.setChecked(item.isChecked());
        // hasSwitch is true for items built with the boolean constructor, or once setChecked has
        // been called.
        holder.toggle.setVisibility(item.hasSwitch() ? View.VISIBLE : View.GONE);
        holder.toggle.setEnabled(item.isEnabled());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(position);
            }
        });
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The state is written into the item first, so a later rebind of this row shows
                // the toggled value rather than the old one.
                item.setChecked(isChecked);
                listener.onToggle(position, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Listener {
        void onItemClick(int position);

        void onToggle(int position, boolean checked);

        void onItemAction(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        Button action;
        SwitchCompat toggle;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.setting_title);
            subtitle = view.findViewById(R.id.setting_subtitle);
            action = view.findViewById(R.id.setting_action);
            toggle = view.findViewById(R.id.setting_switch);
        }
    }
}
