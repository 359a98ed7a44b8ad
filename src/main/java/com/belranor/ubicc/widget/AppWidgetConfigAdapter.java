/*
 * Binds each device of the caller's list, in its order, to a platform single-line row showing its
 * name, and passes the tapped device to the listener given at construction. The list is kept by
 * reference, so a change to it shows only after the caller notifies the adapter.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.ubicc.entity.Device;

import java.util.List;

/**
 * Lists the devices a speak widget can be bound to by name; a tap reports the device.
 */
public class AppWidgetConfigAdapter extends RecyclerView.Adapter<AppWidgetConfigAdapter.ViewHolder> {

    private Context mContext;
    private List<Device> items;
    private OnDeviceSelectedListener mListener;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(Device device);
    }

    public AppWidgetConfigAdapter(Context context, List<Device> items, OnDeviceSelectedListener listener) {
        mContext = context;
        this.items = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent without attaching, so the parent's layout params
        // apply and the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The final local is captured by the click listener. A recycled row gets a new listener on
        // each bind and reports only the device it currently shows.
        final Device d = items.get(position);
        holder.tvName.setText(d.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDeviceSelected(d);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            // simple_list_item_1 holds a single text view, text1.
            tvName = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
