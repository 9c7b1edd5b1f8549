/*
 * Shows device address strings through an ArrayAdapter, replacing each raw address with the name,
 * icon and colour stored for that device. The base ArrayAdapter inflates _simple_keys_listitem and
 * first writes the address into tvName. getView and getDropDownView then overwrite that text and
 * style the icon from PreferenceHelper settings keyed by the address.
 */
package eu.syderio.keychain.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.List;

public class SimpleKeysAdapter extends ArrayAdapter<String> {

    private final GateManager gateManager;
    private final PreferenceHelper helper;
    private final Context context;

    public SimpleKeysAdapter(Context context, List<String> objects) {
        super(context, R.layout._simple_keys_listitem, R.id.tvName, objects);
        this.gateManager = App.getInstance().getGateManager();
        this.helper = new PreferenceHelper(context);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView runs first so that ArrayAdapter inflates or recycles the row before its
        // text and icon are replaced.
        String deviceAddress = getItem(position);
        View view = super.getView(position, convertView, parent);

        ImageView ivIcon = (ImageView) Assets.findViewById(view, R.id.ivIcon);
        TextView tvName = (TextView) Assets.findViewById(view, R.id.tvName);

        // The address is also the fallback, so a device with no saved name shows its address.
        String name = helper.getName(deviceAddress, deviceAddress);
        int iconId = helper.getIconId(deviceAddress);
        int color = Assets.getColor(helper.getColorPercentage(deviceAddress));
        int iconResId = Assets.getIconResId(context, iconId);

        tvName.setText(name);
        ivIcon.setImageResource(iconResId);
        // The icon's background must be a GradientDrawable. Only its fill colour changes, computed
        // by Assets.getColor from the stored colour percentage.
        GradientDrawable bg = (GradientDrawable) ivIcon.getBackground();
        bg.setColor(color);


        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String deviceAddress = getItem(position);
        // This calls super.getView rather than super.getDropDownView, so drop-down rows use the
        // same layout and styling as the collapsed view.
        View view = super.getView(position, convertView, parent);

        ImageView ivIcon = (ImageView) Assets.findViewById(view, R.id.ivIcon);
        TextView tvName = (TextView) Assets.findViewById(view, R.id.tvName);

        String name = helper.getName(deviceAddress, deviceAddress);
        int iconId = helper.getIconId(deviceAddress);
        int color = Assets.getColor(helper.getColorPercentage(deviceAddress));
        int iconResId = Assets.getIconResId(context, iconId);

        tvName.setText(name);
        ivIcon.setImageResource(iconResId);
        GradientDrawable bg = (GradientDrawable) ivIcon.getBackground();
        bg.setColor(color);

        return view;
    }
}
