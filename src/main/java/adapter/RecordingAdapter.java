/*
 * Shows one row per AudioFile with the file's name and two buttons. Taps on play and on delete are
 * reported to a Listener, each as the row's position. The adapter keeps the caller's ArrayList by
 * reference, so the owner edits that list and then notifies the adapter before the rows change.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.mantrashakti.R;

import java.util.ArrayList;

import model.AudioFile;

/**
 * Recording rows with the file name, a play and a delete button. The list is Recorder's own,
 * refreshed in place.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.ViewHolder> {
    private Context context;
    private ArrayList<AudioFile> recordings;
    /**
     * Must be set before any button is tapped; both button handlers call it without a null check.
     */
    private Listener listener;

    public RecordingAdapter(Context context, ArrayList<AudioFile> recordings) {
        this.context = context;
        this.recordings = recordings;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Only the file's name is shown, without its directory.
        holder.name.setText(recordings.get(position).getFile().getName());
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is fixed at bind time, so it matches the list only as long as rows are
                // rebound after each change to the list.
                listener.onPlay(position);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * Both callbacks receive indexes into the same list that was passed to the constructor.
     */
    public interface Listener {
        void onPlay(int position);

        void onDelete(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        View play;
        View delete;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.recording_name);
            play = view.findViewById(R.id.recording_play);
            delete = view.findViewById(R.id.recording_delete);
        }
    }
}
