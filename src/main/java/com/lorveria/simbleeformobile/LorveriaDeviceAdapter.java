package com.lorveria.simbleeformobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Custom List Adapter
public class LorveriaDeviceAdapter extends ArrayAdapter<LorveriaDevice> {

    /**
     * Caches the row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public LinearLayout backgroundView;
        public TextView nameView;
        public TextView rssiView;
        public TextView adDataView;
    }

    public LorveriaDeviceAdapter(Context context, int textViewResourceId,
                                ArrayList<LorveriaDevice> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ViewHolder viewHolder;

        View rowView = currentView;
        if (rowView == null) {
            // The adapter must be built with an Activity context, because the context is cast to
            // Activity here.
            rowView = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.discoveredsimblee, null);
            viewHolder = new ViewHolder();
            viewHolder.backgroundView = (LinearLayout) rowView.findViewById(R.id.lorveriaContainer);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.lorveriaName);
            viewHolder.rssiView = (TextView) rowView.findViewById(R.id.lorveriaRSSI);
            viewHolder.adDataView = (TextView) rowView.findViewById(R.id.lorveriaAdData);
            // The tag is set only when a row is inflated. Recycled rows already carry their
            // holder.
            rowView.setTag(viewHolder);
        }

        // fill data
        LorveriaDevice device = getItem(position);
        viewHolder = (ViewHolder) rowView.getTag();

        // Active devices get a light grey background, and devices marked inactive by the scanner's
        // timer get red.
        int backgroundColor = device.isActive() ? Color.parseColor("#D3D3D3") : Color.parseColor("#FF0000");
        viewHolder.backgroundView.setBackgroundColor(backgroundColor);

        viewHolder.nameView.setText(device.getBluetoothDevice().getName());
        viewHolder.rssiView.setText("RSSI: " + device.getRSSI());
        viewHolder.adDataView.setText(device.getAdvertisementData());
        return rowView;
    }
}
