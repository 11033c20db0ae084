/*
 * Lets the user pick how many times the loop repeats: Unlimited, four preset counts or a custom
 * number, reported to a Listener as an int where -1 means unlimited. The radio buttons are built
 * from repeatOptions, and each button's id equals its index, which ties onCheckedChanged,
 * indexOfOption and selectOption together. Presets are reported as soon as they are checked. The
 * custom number is reported only when the positive button is pressed with the custom field
 * visible. Non-premium users get every option but Unlimited disabled.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RepeatDialog {
    private MaterialDialog dialog;
    private ArrayList<String> repeatOptions = new ArrayList<>();
    private MaterialEditText customInput;
    private Listener listener;
    private RadioGroup radioGroup;

    @SuppressLint("SetTextI18n")
    public RepeatDialog(Context context, boolean isPremium) {
        this.dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.repeat_dialog, true)
                .positiveText(android.R.string.yes).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // An empty or non-numeric custom entry leaves the limit at -1, that is,
                        // unlimited.
                        int limit = -1;
                        // Preset choices were already reported when checked, so only the custom
                        // field is read here.
                        if (customInput.getVisibility() == View.VISIBLE) {
                            String custom = customInput.getText().toString();
                            try {
                                limit = Integer.parseInt(custom);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (listener != null) listener.onRepeatSelected(limit);
                        }
                    }
                }).build();
        View view = dialog.getCustomView();

        customInput = view.findViewById(R.id.openme_repeat_custom_input);
        customInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });

        // This suffix is appended to every option after Unlimited.
        String subLine = isPremium ? "" : " (Premium Users Only)";
        repeatOptions.add("Unlimited");
        repeatOptions.add("13");
        repeatOptions.add("27");
        repeatOptions.add("54");
        repeatOptions.add("108");
        repeatOptions.add("Custom");
        radioGroup = view.findViewById(R.id.openme_repeat_options);
        for (int i = 0; i < repeatOptions.size(); i++) {
            RadioButton radioButton = new RadioButton(context);
            RadioGroup.LayoutParams params =
                    new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.openme_globalSpacing);
            params.topMargin = padding;
            radioButton.setLayoutParams(params);
            // The index doubles as the view id; the checked-change listener and selectOption
            // depend on this.
            radioButton.setId(i);
            radioButton.setTag(repeatOptions.get(i));
            radioButton.setText((i > 0 ? repeatOptions.get(i) + subLine : repeatOptions.get(i)));
            // Only Unlimited stays selectable for non-premium users.
            if (!isPremium && i > 0) radioButton.setEnabled(false);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The field is hidden first so that switching away from Custom hides it; only the
                // Custom branch shows it again.
                customInput.setVisibility(View.GONE);

                if (checkedId == 0) {
                    if (RepeatDialog.this.listener == null) return;
                    RepeatDialog.this.listener.onRepeatSelected(-1);
                } else if (checkedId == RepeatDialog.this.repeatOptions.size() - 1) {
                    customInput.setVisibility(View.VISIBLE);
                } else {
                    if (RepeatDialog.this.listener == null) return;
                    // Preset labels are numeric, so parsing gives the count: the button with id 3
                    // reports 54.
                    RepeatDialog.this.listener.onRepeatSelected(Integer.parseInt(RepeatDialog.this.repeatOptions.get(checkedId)));
                }
            }
        });
    }

    private int indexOfOption(int option) {
        // -1 maps to Unlimited, a preset count to its own index and any other number to Custom:
        // 108 gives 4, and 50 gives 5.
        if (option == -1) return 0;
        if (repeatOptions.contains(option + ""))
            return repeatOptions.indexOf(option + "");
        return repeatOptions.size() - 1;
    }


    @SuppressLint("SetTextI18n")
    private void selectOption(int option) {
        int id = indexOfOption(option);
        RadioButton radioButton = radioGroup.findViewById(id);
        // When this changes the selection, the group's listener fires, so a preset or Unlimited is
        // reported to the listener right away.
        radioButton.setChecked(true);

        if (id == repeatOptions.size() - 1) {
            // A custom value is put in the field so the user can edit it.
            customInput.setText(option + "");
            customInput.setVisibility(View.VISIBLE);
        } else customInput.setVisibility(View.GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(int option) {
        // The current limit is selected before showing, so the dialog opens on it.
        selectOption(option);
        dialog.show();
    }


    public interface Listener {
        void onRepeatSelected(int limit);
    }
}
