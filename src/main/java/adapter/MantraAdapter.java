/*
 * Binds a list of Card entries to rows inflated from item_mantra and forwards a row tap to an
 * optional listener as the row's position. RecyclerView calls onCreateViewHolder to inflate a row
 * and cache its three views in a ViewHolder. It then calls onBindViewHolder for each position,
 * which fills that row from the card at the same index, while getItemCount reports the list size.
 * The caller's list is held by reference, not copied.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.mantrashakti.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

import model.Card;

/**
 * Rows with icon, title and subtitle. An icon starting with "faw_" is a FontAwesome icon, any
 * other is a drawable name.
 */
public class MantraAdapter extends RecyclerView.Adapter<MantraAdapter.ViewHolder> {
    /**
     * Used both to inflate rows and to resolve icons, either through IconicsDrawable or through a
     * drawable lookup by name.
     */
    private Context context;
    private List<Card> cards;
    /**
     * Null until setOnMantraClickListener is called.
     */
    private MantraItemClickListener listener;

    public MantraAdapter(Context context, List<Card> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void setOnMantraClickListener(MantraItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's XML layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mantra, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Card card = cards.get(position);
        holder.title.setText(card.getTitle());
        holder.subtitle.setText(card.getSubtitle());
        // A key such as "faw_check" goes to FontAwesome.Icon.valueOf, which needs the exact enum
        // constant name and throws IllegalArgumentException for any other key; every other icon is
        // looked up as a drawable name.
        if (card.getIcon().startsWith("faw_")) {
            holder.icon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.valueOf(card.getIcon())).sizeDp(24));
        } else {
            // getIdentifier returns 0 when the package has no drawable of that name.
            holder.icon.setImageResource(context.getResources().getIdentifier(card.getIcon(), "drawable", context.getPackageName()));
        }
        // Each bind sets a new click listener, replacing the one a recycled row had for its
        // previous position; it reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store list sets no listener; its rows do nothing when tapped.
                if (listener != null) listener.onMantraClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public interface MantraItemClickListener {
        void onMantraClick(int position);
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.mantra_icon);
            title = view.findViewById(R.id.mantra_title);
            subtitle = view.findViewById(R.id.mantra_subtitle);
        }
    }
}
