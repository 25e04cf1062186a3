package com.jalvalia.exportxmlreport;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalia.exportxmlreport.DeviceCommunication.LineMenu;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Top-level copy of DeviceCommunication.LineMenuAdapter, the one MainActivity uses; unlike that
 * copy, its disconnect handler also unselects the row. A change to one is not reflected in the
 * other.
 */
class LineMenuAdapter extends ArrayAdapter<LineMenu> {

    LineMenuAdapter(Context context, ArrayList<LineMenu> arrayListMenuLines) {
        super(context, 0, arrayListMenuLines);
    }

    /**
     * Rows are recycled, so each call resets the texts, the icon and the listener. Leaving the
     * listener set on an unselected row would let a reused view disconnect the device.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final LineMenu line = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.block_layout_bluetooth_device, parent, false);
        }
        // Lookup view for data population
        TextView tvTitle = convertView.findViewById(R.id.txtTitle);
        TextView tvDescription = convertView.findViewById(R.id.txtDescription);
        // Populate the data into the template view using the data object
        if (line != null){
            tvTitle.setText(line.getTitle());
            tvDescription.setText(line.getAddress());
            final ImageView image = convertView.findViewById(R.id.iconBluetoothImage);
            if (line.isSelected()){
                image.setImageResource(R.drawable.bluetooth_icon_blue);
                // Only the selected row gets a handler. Tapping it closes the shared socket and
                // forgets the current device for every user of DeviceCommunication.
                image.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        try {
                            if (DeviceCommunication.getBluetoothSocket() != null){
                                // A failure closing either stream skips the remaining closes. The
                                // static references are still cleared afterwards, so the socket
                                // may stay open without any reference to it.
                                DeviceCommunication.getBluetoothSocket().getInputStream().close();
                                DeviceCommunication.getBluetoothSocket().getOutputStream().close();
                                DeviceCommunication.getBluetoothSocket().close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DeviceCommunication.setBluetoothSocket(null);
                        DeviceCommunication.setCurrentDevice(null);
                        // The row is unselected too, so the next redraw stays grey.
                        line.setSelected(false);
                        image.setImageResource(R.drawable.bluetooth_icon_grey);
                    }
                });
            } else {
                image.setImageResource(R.drawable.bluetooth_icon_grey);
                image.setOnClickListener(null);
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
