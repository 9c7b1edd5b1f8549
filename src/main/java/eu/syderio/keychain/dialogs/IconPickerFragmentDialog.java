/*
 * Lets the user pick one of nine key icons and a color from a gradient seek bar, then returns the
 * icon id, the packed color and the bar fraction to the target fragment. The starting icon and
 * fraction come from the arguments. The bar's progress maps to a color through Assets.getColor,
 * and each bar move or icon tap recolors the circle behind the selected icon. The icon id is read
 * from each icon view's tag, and the bar's gradient background is rebuilt on layout once its width
 * is known.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.controls.MyShape;

public class IconPickerFragmentDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = IconPickerFragmentDialog.class.getSimpleName();

    /**
     * Last color computed from the bar; getColorCode writes it as a side effect, so every path
     * that recolors an icon also refreshes it.
     */
    private int color;
    /**
     * Bar position as a fraction of its max, from 0 to 1, returned as color_percentage.
     */
    private float colorPercentage;

    private View dialog_icon_picker, dialog_icon_picker_header;
    private Button btn_ok, btn_cancel;
    private SeekBar sbColorPicker;

    private View currentIcon;
    private View.OnLayoutChangeListener colorBarLayoutListener;

    /**
     * View ids of the nine icon views; each view's tag must hold its icon number as a string.
     */
    private int icons[] = {
            R.id.iv_icon1,
            R.id.iv_icon2,
            R.id.iv_icon3,
            R.id.iv_icon4,
            R.id.iv_icon5,
            R.id.iv_icon6,
            R.id.iv_icon7,
            R.id.iv_icon8,
            R.id.iv_icon9
    };
    /**
     * Selected icon number, matched against icon tags; 5 is the given default.
     */
    private int iconId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final App application = (App) getActivity().getApplication();

        iconId = Assets.getInt(getArguments(), "icon_id", 5);
        colorPercentage = Assets.getFloat(getArguments(), "color_percentage", 0);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog_icon_picker = inflater.inflate(R.layout.dialog_icon_picker, null);
        dialog_icon_picker_header = inflater.inflate(R.layout.dialog_icon_picker_header, null);

        TextView tvIconPickerTitle = (TextView)Assets.findViewById(dialog_icon_picker_header, R.id.tvIconPickerTitle);
        btn_ok = (Button)Assets.findViewById(dialog_icon_picker, R.id.btn_ok);
        btn_cancel = (Button)Assets.findViewById(dialog_icon_picker, R.id.btn_cancel);
        sbColorPicker = (SeekBar) Assets.findViewById(dialog_icon_picker, R.id.seekbar_font);

        tvIconPickerTitle.setText(R.string.label_Key_logo);

        // Progress is set before the listener is attached, so this does not fire
        // onProgressChanged. With a max of 100, a fraction of 0.5 gives progress 50.
        sbColorPicker.setProgress((int)(colorPercentage * sbColorPicker.getMax()));
        sbColorPicker.setOnSeekBarChangeListener(this);

        // Must come after setProgress so the first color matches the restored position, and before
        // initIcons, which paints the selected icon with it.
        color = getColorCode();

        initIcons();

        Assets.setOnClickListener(this, btn_cancel, btn_ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle("Key logo")
                .setView(dialog_icon_picker)
                .setCustomTitle(dialog_icon_picker_header);

        final AlertDialog alertdialog = builder.create();

        return alertdialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gradient depends on the bar's width, which is known only after layout. It is rebuilt
        // on every layout change with a non-zero width. The listener of an earlier resume is
        // removed first.
        sbColorPicker.removeOnLayoutChangeListener(colorBarLayoutListener);
        sbColorPicker.addOnLayoutChangeListener(colorBarLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v != null && v.getWidth() > 0) {
                    setBackground((float) (right - left - Assets.getPixel(IconPickerFragmentDialog.this.getActivity(), 32)));
                }
            }
        });
    }

    /**
     * Spreads the four color stops evenly over width w, with CLAMP repeating the end colors beyond
     * it, and installs the result as the bar's progress drawable.
     */
    private void setBackground(float w) {
        LinearGradient gradient = new LinearGradient(0.f, 0.f, w, 0.f, new int[]{0xFF01B7EA, 0xFF00C178, 0xFFE4A81C, 0xFFDB3A19}, null, Shader.TileMode.CLAMP);

        MyShape shape = new MyShape(new RectShape(), Assets.getPixel(getActivity(), 8));
        shape.getPaint().setShader(gradient);
        sbColorPicker.setProgressDrawable(shape);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // No break: after the result is sent, control falls into the cancel case, so both
            // buttons dismiss.
            case R.id.btn_ok: {
                Intent data = new Intent();
                data.putExtra("icon_id", iconId);
                data.putExtra("color", color);
                L.log(getClass(), "picker color: %08x", color);
                data.putExtra("color_percentage", colorPercentage);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Maps progress over max to a color, for example 25 of 100 gives 0.25, and also stores that
     * color in the field.
     */
    private int getColorCode() {
        int current = sbColorPicker.getProgress();
        int max = sbColorPicker.getMax();
        Log.d(TAG, "SeekBar: " + current + " between 0 and " + max);
        float percentage = (float)current / max;
        color = Assets.getColor(percentage);
        Log.d(TAG, String.format("Color: %08x", color));
        return color;
    }

    /**
     * The previous icon loses its circle and is dimmed to 0.7 alpha. The new one gets a circle in
     * the current color at full alpha, and its tag becomes iconId; parseInt throws if the tag is
     * not an integer.
     */
    private void onIconClick(View icon) {
        if (currentIcon != null) {
            currentIcon.setBackgroundResource(android.R.color.transparent);
            currentIcon.setAlpha(0.7f);
        }

        currentIcon = icon;
        changeBackgroundColor(currentIcon);
        currentIcon.setAlpha(1f);
        iconId = Integer.parseInt(currentIcon.getTag().toString());
    }

    private void changeBackgroundColor(View ivIcon) {
        ivIcon.setBackgroundResource(R.drawable.shape_circle);
        // The cast holds only while shape_circle inflates to a GradientDrawable.
        GradientDrawable bgShape = (GradientDrawable) ivIcon.getBackground();
        bgShape.setColor(getColorCode());
    }

    private void initIcons() {
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIconClick(view);
            }
        };

        for (int id : icons) {
            final ImageView imageView = (ImageView) Assets.findViewById(dialog_icon_picker, id);
            imageView.setOnClickListener(iconClickListener);

            String tag = imageView.getTag().toString();
            // For the matching icon, onIconClick finds currentIcon already set to the same view,
            // so it clears it and repaints it. Other icons keep the look given by the layout.
            if (tag.equals(String.valueOf(iconId))) {
                currentIcon = imageView;

                changeBackgroundColor(currentIcon);
                onIconClick(imageView);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // getColorCode reads the bar itself, so color and colorPercentage both follow the same
        // progress value.
        color = getColorCode();
        colorPercentage = (float)progress / seekBar.getMax();
        // The selected icon's circle, if one is selected, is recolored as the bar moves.
        if (currentIcon != null)
            changeBackgroundColor(currentIcon);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
