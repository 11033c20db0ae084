/*
 * Builds a MaterialDialog with three sliders, for mantra, tanpura and voice volume, each limited
 * to 0–100 and started at the value passed in. Moving a slider updates the number shown beside it
 * and reports the new value to the listener, if one is set. Storing the value is left to the
 * listener. Call setListener before show to receive changes.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class VolumeDialog {
    private MaterialDialog dialog;
    private VolumeListener listener;

    /**
     * SeekBar clamps values outside 0–100, but each label shows the raw number until its slider
     * moves, so 120 shows "120" over a full bar.
     */
    public VolumeDialog(Context context, int mantraVolume, int voiceVolume, int tanpuraVolume) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_volume, false)
                .positiveText(android.R.string.yes);

        // The custom view exists only after build, so the view lookups below must come after this
        // line.
        dialog = builder.build();

        View view = dialog.getCustomView();
        TextView tvMantra = view.findViewById(R.id.tv_mantra);
        tvMantra.setText(String.valueOf(mantraVolume));
        SeekBar sbMantra = view.findViewById(R.id.sb_mantra);
        sbMantra.setMax(100);
        sbMantra.setProgress(mantraVolume);
        // The listener is attached after setProgress, so the starting value is not reported back.
        // Later changes fire whether the user or code makes them, since fromUser is ignored.
        sbMantra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // The listener field is read at each change, so a listener set later through
                    // setListener is used from then on.
                    listener.onMantraVolumeChanged(progress);
                }
                tvMantra.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        TextView tvTanpura = view.findViewById(R.id.tv_tanpura);
        tvTanpura.setText(String.valueOf(tanpuraVolume));
        SeekBar sbTanpura = view.findViewById(R.id.sb_tanpura);
        sbTanpura.setMax(100);
        sbTanpura.setProgress(tanpuraVolume);
        sbTanpura.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onTanpuraVolumeChanged(progress);
                }
                tvTanpura.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });


        TextView tvVoice = view.findViewById(R.id.tv_voice);
        tvVoice.setText(String.valueOf(voiceVolume));
        SeekBar sbVoice = view.findViewById(R.id.sb_voice);
        sbVoice.setMax(100);
        sbVoice.setProgress(voiceVolume);
        sbVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onVoiceVolumeChanged(progress);
                }
                tvVoice.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface VolumeListener {
        void onTanpuraVolumeChanged(int progress);
        void onMantraVolumeChanged(int progress);
        void onVoiceVolumeChanged(int progress);
    }
}
