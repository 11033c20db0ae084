/*
 * Builds simple form screens in code by appending views to a LinearLayout: titles, subtitles,
 * wrap-width buttons, full-width action buttons and spacers. Each is spaced by one global spacing
 * dimension that is read once at construction. Every add method has a variant that takes another
 * container, and the plain form uses the constructor's container. Action buttons report clicks
 * through one shared ActionListener, and a string map collects values for the caller to read back.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;

public class LayoutBuilder {
    private Context context;
    private LinearLayout container;
    /**
     * Pixel size of the global spacing dimension; used as each view's top margin and, times four,
     * as the spacer height.
     */
    private int padding;

    public LayoutBuilder(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
        init();
    }

    private HashMap<String, Object> values;

    private void init() {
        padding = context.getResources().getDimensionPixelSize(R.dimen.openme_globalSpacing);
        // Created in init, which the constructor calls, so the map exists before any put.
        values = new HashMap<String, Object>();
    }

    public MaterialButton addButton(String text, View.OnClickListener onClickListener) {
        return addButtonTo(text, onClickListener, container);
    }

    public void addSpacer() {
        addSpacerTo(container);
    }

    public void addSpacerTo(LinearLayout container) {
        View view = new View(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                padding * 4
        );
        // The height is four spacing units, e.g. a 16 px spacing gives a 64 px blank row.
        view.setLayoutParams(layoutParams);
        container.addView(view);
    }

    public TextView addTitle(String text) {
        return addTitleTo(text, container);
    }

    public MaterialButton addButtonTo(String text, View.OnClickListener onClickListener, LinearLayout container) {
        MaterialButton button = new MaterialButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Only a top margin is set, so the first view in a container also gets space above it.
        layoutParams.topMargin = padding;

        button.setLayoutParams(layoutParams);
        button.setText(text);
        button.setOnClickListener(onClickListener);
        container.addView(button);
        return button;
    }

    public TextView addTitleTo(String text, LinearLayout container) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = padding;

        textView.setLayoutParams(layoutParams);

        // Apply the style
        textView.setTextAppearance(context, R.style.FormTitle);
        textView.setText(text);

        container.addView(textView);

        return textView;
    }
    /**
     * Shared by every action button, so whichever listener was set last receives all their clicks.
     */
    private ActionListener listener;

    public void addActionButton(String key) {
        addActionButtonTo(key, container);
    }

    public void addActionButtonTo(String key, LinearLayout container) {
        MaterialButton button = new MaterialButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = padding;

        button.setLayoutParams(layoutParams);
        // The key is used only as button text; it is not stored in values and not passed to the
        // listener.
        button.setText(key);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must have been called before the first click reaches here.
                listener.onAction();
            }
        });
        container.addView(button);
    }

    public TextView addSubtitle(String text) {
        return addSubtitleTo(text, container);
    }

    public TextView addSubtitleTo(String text, LinearLayout container) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = padding;

        textView.setLayoutParams(layoutParams);

        // Apply the style
        textView.setTextAppearance(context, R.style.FormSubtitle);
        textView.setText(text);

        container.addView(textView);
        return textView;
    }

    public HashMap<String, Object> getValues() {
        // Returns the live map, so later puts show up for callers already holding it.
        return values;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void put(String key, String value) {
        // Values are keyed by string, so a repeated key overwrites the earlier value.
        values.put(key, value);
    }

    public interface ActionListener {
        void onAction();
    }
}
