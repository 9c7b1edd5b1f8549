/*
 * Lists discovered gate devices in a RecyclerView below a single header row. Position 0 is the
 * header, a TextView built in code that shows a searching message. Each later position maps to
 * newDeviceList at index position minus one, which is why getItemCount adds one. Each device card
 * shows the device name with its model's official name, its address, a background colour picked
 * from its added state and model code, and one of four signal icons chosen from its RSSI.
 */
package eu.syderio.keychain.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateDevice;
import eu.syderio.general.Assets;
import eu.syderio.keychain.R;

import java.util.List;

public class FoundDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder builds a header for any type
     * other than TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    private final Context context;
    private final List<GateDevice> newDeviceList;
    private final List<String> blackList;

    public FoundDeviceAdapter(Context context, List<GateDevice> newDeviceList, List<String> blackList) {
        this.context = context;
        this.newDeviceList = newDeviceList;
        this.blackList = blackList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the parent's context, so the card takes the parent's theme.
        Context context = parent.getContext();
        RecyclerView.ViewHolder vh = null;

        if (viewType == TYPE_ITEM) {
            CardView cardView = (CardView) LayoutInflater.from(context)
                    .inflate(R.layout.found_device_listitem, parent, false);

            vh = new DeviceViewHolder(cardView, (TextView) cardView.findViewById(R.id.info_text),
                    (TextView) cardView.findViewById(R.id.sub_info_text), (ImageView) cardView.findViewById(R.id.ivSignalStrength));
        } else {
            // The header needs no layout file: it is a bare TextView with a colour resource, a 14
            // dip text size, and equal padding on every side computed by Assets.getPixel from 16.
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(context.getResources().getColor(R.color.white_b3FFFFFF));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            int padding = Assets.getPixel(parent.getContext(), 16);
            textView.setPadding(padding, padding, padding, padding);
            vh = new HeaderViewHolder(textView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        int bgColorResId;
        // Position 0 is the header. Because the test is <= 0, any non-positive position is also
        // bound as a header, and the cast relies on getItemViewType having produced a
        // HeaderViewHolder there.
        if (position <= 0) {
            HeaderViewHolder holder = (HeaderViewHolder) h;
            holder.tvTitle.setText(R.string.content_searching_devices_desc);
        } else {
            // The index is shifted by one for the header, so position 1 reads device 0.
            GateDevice bleDevice = newDeviceList.get(position - 1);

            boolean alreadyAdded = bleDevice.isAlreadyAdded();

            DeviceViewHolder holder = (DeviceViewHolder) h;
            // The bound device is stored on the card so code holding the view can get it back.
            holder.root.setTag(bleDevice);

            // Devices already added are always grey. Otherwise gates, locks and shutters get their
            // own colour, and any other code falls back to grey.
            if (alreadyAdded) {
                bgColorResId = R.color.grey_4F535A;
            } else {
                switch (bleDevice.getModelCode()) {
                    case BleManager.MODEL_NUMBER_CODE_GATE:
                        bgColorResId = R.color.yellow_FFB626;
                        break;
                    case BleManager.MODEL_NUMBER_CODE_LOCK:
                        bgColorResId = R.color.blue_ff01B7EA;
                        break;
                    case BleManager.MODEL_NUMBER_CODE_SHUTTER:
                        bgColorResId = R.color.green_ff2dbb65;
                        break;
                    default:
                        bgColorResId = R.color.grey_4F535A;
                        break;
                }
            }

            holder.root.setCardBackgroundColor(context.getResources().getColor(bgColorResId));

            // The title reads as the device name followed by the model's official name in
            // parentheses.
            String title = String.format("%s (%s)", bleDevice.getName(), Assets.getOfficalName(bleDevice.getModelCode()));
            holder.tvTitle.setText(title);
            holder.tvSubTitle.setText(bleDevice.getAddress());

            final int resId = getSignalStrength(bleDevice.getRssi());
            holder.ivIcon.setImageResource(resId);
        }
    }

    /**
     * Maps RSSI to one of four icons by the first threshold it meets: -60 and above gives signal
     * 4, -61 to -74 gives 3, -75 to -90 gives 2, and anything lower gives 1. For example, -80
     * fails the first two tests and passes rssi >= -90, so it gets ic_signal_2.
     */
    private int getSignalStrength(int rssi) {
        if (rssi >= -60) {
            return R.drawable.ic_signal_4;
        } else if (rssi >= -74) {
            return R.drawable.ic_signal_3;
        } else if (rssi >= -90) {
            return R.drawable.ic_signal_2;
        }
        return R.drawable.ic_signal_1;
    }


    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty device list still shows one item.
        return newDeviceList.size() + 1;
    }

    /**
     * Returns the list the adapter reads, not a copy.
     */
    public List<GateDevice> getDataset() {
        return newDeviceList;
    }


    /**
     * Wraps the header TextView, which is itself the item's root view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvTitle;

        public HeaderViewHolder(TextView textView) {
            super(textView);
            tvTitle = textView;
        }
    }

    /**
     * Holds the card and its three child views, looked up once in onCreateViewHolder.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public final CardView root;
        public final TextView tvTitle;
        public final TextView tvSubTitle;
        private final ImageView ivIcon;

        public DeviceViewHolder(CardView root, TextView tvTitle, TextView tvSubTitle, ImageView ivIcon) {
            super(root);
            this.root = root;

            this.tvTitle = tvTitle;
            this.tvSubTitle = tvSubTitle;
            this.ivIcon = ivIcon;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Only index 0 counts as the header here.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
