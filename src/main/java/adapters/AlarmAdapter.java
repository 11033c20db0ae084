/*
 * Lists Alarm entries in item_alarm rows, each showing the 12-hour time and the mantra, with an
 * active switch and edit and delete buttons. Every user action calls the Listener with both the
 * row's index and the Alarm bound to that row. The switch handler here does not call setActive;
 * changing the alarm is left to the listener. setAlarms swaps in a new list and redraws every row.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.mantrashakti.R;

import app.core.AppUtils;

import java.util.ArrayList;

import model.Alarm;

/**
 * Alarm rows: time, mantra, an active switch, edit and delete buttons.
 */
public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Alarm> alarms;
    /**
     * Must be set before interaction, because all three handlers call it without a null check.
     */
    private Listener listener;

    public AlarmAdapter(Context context, ArrayList<Alarm> alarms) {
        this.context = context;
        this.alarms = alarms;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the held reference rather than the contents of the old list; notifyDataSetChanged
     * rebinds every row, since no per-item change is computed.
     */
    public void setAlarms(ArrayList<Alarm> alarms) {
        this.alarms = alarms;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Alarm alarm = alarms.get(position);
        // For example, hours 9 and minutes 30 show as "09:30 AM".
        holder.time.setText(Alarm.formatTime(alarm.getHours(), alarm.getMinutes()));
        // The stored mantra slug passes through AppUtils.toTitleCase before it is displayed.
        holder.mantra.setText(AppUtils.toTitleCase(alarm.getMantra()));

        // The listener is removed first so binding a recycled row does not report a change.
        holder.active.setOnCheckedChangeListener(null);
        holder.active.setChecked(alarm.isActive());
        holder.active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // alarm is the object captured at bind time; the listener receives the new state
                // and decides what to store.
                listener.onActiveChanged(position, alarm, isChecked);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEdit(position, alarm);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(position, alarm);
            }
        });
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    public interface Listener {
        void onActiveChanged(int index, Alarm alarm, boolean active);

        void onEdit(int index, Alarm alarm);

        void onDelete(int index, Alarm alarm);
    }

    /**
     * Caches the row's five views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView mantra;
        SwitchCompat active;
        View edit;
        View delete;

        ViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.alarm_time);
            mantra = view.findViewById(R.id.alarm_mantra);
            active = view.findViewById(R.id.alarm_active);
            edit = view.findViewById(R.id.alarm_edit);
            delete = view.findViewById(R.id.alarm_delete);
        }
    }
}
