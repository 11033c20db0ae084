/*
 * Binds Card entries to item_mantra_grid cells, each showing an image and a title, and reports a
 * cell tap to a GridItemClickListener as the cell's position. Unlike MantraAdapter, this adapter
 * always treats the icon as a drawable name, so an iconics key finds no drawable here.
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

import java.util.ArrayList;

import model.Card;

/**
 * Home grid: each card shows the drawable named by its icon and its title.
 */
public class MantraGridAdapter extends RecyclerView.Adapter<MantraGridAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Card> cards;
    /**
     * Must be set through setOnGridItemClickListener before any cell is tapped, because onClick
     * calls it without a null check.
     */
    private GridItemClickListener listener;

    public MantraGridAdapter(Context context, ArrayList<Card> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void setOnGridItemClickListener(GridItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mantra_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Card card = cards.get(position);
        holder.title.setText(card.getTitle());
        // The drawable is resolved by name at bind time; for example, an icon "om" shows the
        // drawable named om, and a missing name gives id 0.
        holder.image.setImageResource(context.getResources().getIdentifier(card.getIcon(), "drawable", context.getPackageName()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the index captured when this cell was last bound.
                listener.onGridItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public interface GridItemClickListener {
        void onGridItemClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.grid_image);
            title = view.findViewById(R.id.grid_title);
        }
    }
}
