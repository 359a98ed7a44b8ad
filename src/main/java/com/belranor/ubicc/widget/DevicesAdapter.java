/*
 * Shows devices as tiles, each with a name, an icon and a colored footer chosen by the device's
 * type string, and reports a tapped tile's device to the listener. The adapter works on the
 * caller's list directly. add and remove change that list and post the matching insert or remove
 * notification so the RecyclerView updates only that row.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.entity.Device;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private List<Device> items;
    private Context mContext;
    private OnDeviceSelectedListener mListener;

    public DevicesAdapter(Context context, List<Device> objects, OnDeviceSelectedListener listener){
        this.mContext = context;
        this.items = objects;
        this.mListener = listener;
    }

    public interface OnDeviceSelectedListener{
        void onDeviceSelected(Device d);
    }

    @Override
    public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Type "ubi" is the only case whose colors depend on isActive: white text on the primary color
     * when active, black on dark gray otherwise. A type matched by no case sets neither icon nor
     * colors, so a recycled holder keeps whatever its previous bind left. The click listener
     * captures d, so it reports the device of this bind, and a null listener ignores taps.
     */
    @Override
    public void onBindViewHolder(DevicesAdapter.ViewHolder holder, int position) {
        final Device d = items.get(position);
        holder.tvTitle.setText(d.getName());
        switch(d.getType()){
            case "ubi":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_ubi));
                if(d.isActive()){
                    holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                    holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.colorPrimary));
                }
                else{
                    holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.black));
                    holder.footer.setBackgroundColor(AppUtil.getColor(mContext, android.R.color.darker_gray));
                }
                break;
            case "smartthings":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_smartthings));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.smartthings_yellow));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, R.color.smartthings_green));
                break;
            case "nest":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_nest));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.nest_blue));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                break;
            case "googlecalendar":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_googlecal));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.googlecalendar_blue));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                break;
            case "wemo":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_wemo));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.wemo_green));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                break;
            case "sonos":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_sonos));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.sonos_pink));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                break;
            case "harmony":
                holder.imgThumbnail.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_harmony));
                holder.footer.setBackgroundColor(AppUtil.getColor(mContext, R.color.harmony_teal));
                holder.tvTitle.setTextColor(AppUtil.getColor(mContext, android.R.color.white));
                break;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.onDeviceSelected(d);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * position must lie between 0 and the list size inclusive; outside that range, List.add throws
     * before any notification is posted.
     */
    public void add(Device item, int position){
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The item is found by equals through indexOf. An item not in the list gives -1, and
     * remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(Device item) {
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        public View footer;
        public ImageView imgThumbnail;
        public TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            this.footer = itemView.findViewById(R.id.footer);
            this.imgThumbnail = (ImageView)itemView.findViewById(R.id.imgThumbnail);
            this.tvTitle = (TextView)itemView.findViewById(R.id.tvTitle);
        }
    }
}
