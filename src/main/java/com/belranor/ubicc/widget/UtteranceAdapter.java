/*
 * Shows a chat history in a RecyclerView with three row layouts chosen from each Utterance's type
 * string: user messages, ubi messages and date dividers. Message rows get an avatar, a bubble
 * background, the text and a formatted time, while divider rows show only a date taken from the
 * same time field. Every row gets a click listener, but only user utterances are passed on to the
 * OnUtteranceSelectedListener given at construction. add and remove change the shared list and
 * notify the RecyclerView of the single changed position so it can animate the change.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.entity.Utterance;

import java.util.List;

public class UtteranceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_USER = 0;
    public static final int TYPE_UBI = 1;
    public static final int TYPE_DIVIDER = 2;

    /**
     * Shared by reference with the caller; add and remove mutate it directly.
     */
    private List<Utterance> items;
    /**
     * May be null, in which case row taps are ignored.
     */
    private OnUtteranceSelectedListener mListener;
    private Context mContext;

    static class UserUtteranceViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgAvatar;
        public LinearLayout messageFrame;
        public TextView tvUtterance;
        public TextView tvTime;
        public TextView tvDeviceName;

        public UserUtteranceViewHolder(View itemView) {
            super(itemView);

            imgAvatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
            messageFrame = (LinearLayout) itemView.findViewById(R.id.messageFrame);
            tvUtterance = (TextView) itemView.findViewById(R.id.tvUtterance);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvDeviceName = (TextView) itemView.findViewById(R.id.tvDeviceName);
        }
    }

    static class UbiUtteranceViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgAvatar;
        public LinearLayout messageFrame;
        public TextView tvUtterance;
        public TextView tvTime;
        public TextView tvDeviceName;

        public UbiUtteranceViewHolder(View itemView) {
            super(itemView);

            imgAvatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
            messageFrame = (LinearLayout) itemView.findViewById(R.id.messageFrame);
            tvUtterance = (TextView) itemView.findViewById(R.id.tvUtterance);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvDeviceName = (TextView) itemView.findViewById(R.id.tvDeviceName);
        }
    }

    static class UtteranceDividerViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDate;

        public UtteranceDividerViewHolder(View itemView) {
            super(itemView);

            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        }
    }

    public UtteranceAdapter(Context context, List<Utterance> items, OnUtteranceSelectedListener listener) {
        this.mContext = context;
        this.items = items;
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type strings are compared exactly and case-sensitively: "user", "ubi" and upper-case
        // "DIVIDER"; any other string falls back to the user layout, and a null type throws
        // NullPointerException from equals.
        if (items.get(position).getType().equals("user"))
            return TYPE_USER;
        if (items.get(position).getType().equals("ubi"))
            return TYPE_UBI;
        if (items.get(position).getType().equals("DIVIDER"))
            return TYPE_DIVIDER;
        return TYPE_USER;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;

        // The final else branch cannot be reached through getItemViewType, which returns only the
        // three constants.
        if (viewType == TYPE_USER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_utterance_user, parent, false);
            holder = new UserUtteranceViewHolder(v);
        } else if (viewType == TYPE_UBI) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_utterance_ubi, parent, false);
            holder = new UbiUtteranceViewHolder(v);
        } else if (viewType == TYPE_DIVIDER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_utterance_divider, parent, false);
            holder = new UtteranceDividerViewHolder(v);
        } else {
            throw new RuntimeException("Type mismatch: " + viewType);
        }

        return holder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Get the data model based on position
        final Utterance u = items.get(position);

        // Each branch resets every field it shows, so recycled rows keep no text from earlier
        // items; tvDeviceName is left as laid out.
        switch (getItemViewType(position)) {
            case TYPE_USER:
                ((UserUtteranceViewHolder) h).imgAvatar.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.ic_contact));
                ((UserUtteranceViewHolder) h).messageFrame.setBackground(AppUtil.getDrawable(mContext, R.drawable.chat_bubble_user));
                ((UserUtteranceViewHolder) h).tvUtterance.setText(u.getUtterance());
                ((UserUtteranceViewHolder) h).tvTime.setText(StringUtil.formatEpochTime(u.getTime()));
                break;
            case TYPE_UBI:
                ((UbiUtteranceViewHolder) h).imgAvatar.setImageDrawable(AppUtil.getDrawable(mContext, R.drawable.app_ubi));
                ((UbiUtteranceViewHolder) h).messageFrame.setBackground(AppUtil.getDrawable(mContext, R.drawable.chat_bubble_ubi));
                ((UbiUtteranceViewHolder) h).tvUtterance.setText(u.getUtterance());
                ((UbiUtteranceViewHolder) h).tvTime.setText(StringUtil.formatEpochTime(u.getTime()));
                break;
            case TYPE_DIVIDER:
                ((UtteranceDividerViewHolder) h).tvDate.setText(StringUtil.formatDateFromEpochTime(u.getTime()));
                break;
        }

        // Attach a click listener to the entire row view
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is reattached on every bind with this row's utterance; ubi and
                // divider rows still get one but do nothing when tapped.
                if (mListener != null && u.getType().equals("user")) {
                    mListener.onUtteranceSelected(u);
                }
            }
        });
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Helper methods
    public void add(Utterance item, int position) {
        // position must lie between 0 and the list size inclusive, or List.add throws
        // IndexOutOfBoundsException; notifying only that slot lets the RecyclerView animate the
        // insert without rebinding the rest.
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Utterance item) {
        // Found by equals, and only the first match is removed; if the item is absent, indexOf
        // gives -1 and remove(-1) throws IndexOutOfBoundsException.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Implemented by the caller to receive taps on user utterances only.
     */
    public interface OnUtteranceSelectedListener {
        void onUtteranceSelected(Utterance u);
    }
}
