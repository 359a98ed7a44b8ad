/*
 * Binds each contact of the caller's list to a platform two-line row, name above and phone number
 * below, and passes the tapped contact to the listener given at construction. The list is kept by
 * reference and not copied, so changes to it show only after the caller notifies the adapter. Each
 * row is filled afresh on every bind.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.ubicc.entity.Contact;

import java.util.List;

/**
 * Lists contacts by name with their phone number; a tap reports the contact.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    private Context mContext;
    private List<Contact> items;
    private OnContactSelectedListener mListener;

    public interface OnContactSelectedListener {
        void onContactSelected(Contact c);
    }

    public ContactsAdapter(Context context, List<Contact> items, OnContactSelectedListener listener) {
        mContext = context;
        this.items = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching, so the parent's layout params apply and the
        // RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The final local is what the click listener below captures.
        final Contact c = items.get(position);
        holder.tvName.setText(c.getName());
        holder.tvPhoneNumber.setText(c.getPhoneNumber());
        // A new listener replaces the old one on every bind, so a reused row never reports the
        // contact it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContactSelected(c);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvPhoneNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(android.R.id.text1);
            // simple_list_item_2 has text1 and text2, which take the name and the number.
            tvPhoneNumber = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
