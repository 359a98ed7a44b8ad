/*
 * Renders the navigation drawer from a list of NavDrawerBaseItem objects of four kinds: banner,
 * header, clickable row and separator. getItemViewType maps each item's runtime class to a TYPE
 * constant, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * chooses its branch by holder class and casts the item at the same position to its subclass. Only
 * row items get a touch listener, which shades the row while it is pressed and reports its
 * position to the listener on release.
 */
package com.belranor.ubicc.navdrawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.navdrawer.rows.NavDrawerBanner;
import com.belranor.ubicc.navdrawer.rows.NavDrawerBaseItem;
import com.belranor.ubicc.navdrawer.rows.NavDrawerHeader;
import com.belranor.ubicc.navdrawer.rows.NavDrawerRow;
import com.belranor.ubicc.navdrawer.rows.NavDrawerSeperator;

import java.util.List;

public class NavDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private OnNavDrawerItemSelectedListener mListener;
    /**
     * Stored by reference rather than copied, so a caller that changes this list must notify the
     * adapter. A null list counts as empty.
     */
    private List<NavDrawerBaseItem> navDrawerRows;

    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder; any other value
     * makes onCreateViewHolder throw.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ROW = 2;
    public static final int TYPE_SEPERATOR = 3;

    public interface OnNavDrawerItemSelectedListener {
        /**
         * Receives the adapter position of the released row, which is an index into the same list
         * the adapter was built with.
         */
        void onSelected(int position);
    }

    public NavDrawerAdapter(Context context, List<NavDrawerBaseItem> navDrawerRows, OnNavDrawerItemSelectedListener onNavDrawerItemSelectedListener) {
        mContext = context;
        this.navDrawerRows = navDrawerRows;
        mListener = onNavDrawerItemSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;

        if (viewType == TYPE_BANNER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_banner, parent, false);
            holder = new NavDrawerBannerViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_header, parent, false);
            holder = new NavDrawerHeaderViewHolder(v);
        } else if (viewType == TYPE_ROW) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_row, parent, false);
            holder = new NavDrawerRowViewHolder(v);
        } else if (viewType == TYPE_SEPERATOR) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_seperator, parent, false);
            holder = new NavDrawerSeperatorViewHolder(v);
        } else {
            // getItemViewType returns one of the four constants for every position, so this is
            // reached only if some other caller passes an unknown type.
            throw new RuntimeException("Type mismatch: " + viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Choosing by holder class works because each holder class is created only for one view
        // type, so the item at this position is of the subclass matching the cast below.
        if (holder instanceof NavDrawerBannerViewHolder) {
            ((NavDrawerBannerViewHolder) holder).tvText.setText(navDrawerRows.get(position).getText());
            ((NavDrawerBannerViewHolder) holder).ivBanner.setImageDrawable(((NavDrawerBanner) navDrawerRows.get(position)).getBanner());
        } else if (holder instanceof NavDrawerHeaderViewHolder) {
            ((NavDrawerHeaderViewHolder) holder).tvText.setText(navDrawerRows.get(position).getText());
        } else if (holder instanceof NavDrawerRowViewHolder) {
            ((NavDrawerRowViewHolder) holder).tvText.setText(navDrawerRows.get(position).getText());
            ((NavDrawerRowViewHolder) holder).tvText.setCompoundDrawablesWithIntrinsicBounds(((NavDrawerRow) navDrawerRows.get(position)).getIcon(), null, null, null);

            // A new listener is set on every bind, replacing the one left on a recycled holder,
            // and it captures the position given to this bind.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on DOWN lets this view keep receiving the gesture's
                            // MOVE, UP and CANCEL events, and the gray background marks the press.
                            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
                            result = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Moves are consumed with no change, so the shading stays until the
                            // gesture ends.
                            result = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            // The highlight is cleared before the listener runs; with no listener
                            // set, release only clears it.
                            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                            if (mListener != null) {
                                mListener.onSelected(position);
                            }
                            result = true;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture, for example when the list takes over to scroll,
                            // clears the highlight without selecting anything.
                            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                            result = true;
                            break;
                    }

                    return result;
                }
            });
        } else if (holder instanceof NavDrawerSeperatorViewHolder) {
            ((NavDrawerSeperatorViewHolder) holder).line.setBackground(((NavDrawerSeperator) navDrawerRows.get(position)).getIcon());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item that matches none of the four classes falls back to TYPE_ROW.
        int viewType = TYPE_ROW;

        if (navDrawerRows.get(position) instanceof NavDrawerBanner) {
            viewType = TYPE_BANNER;
        } else if (navDrawerRows.get(position) instanceof NavDrawerHeader) {
            viewType = TYPE_HEADER;
        } else if (navDrawerRows.get(position) instanceof NavDrawerRow) {
            viewType = TYPE_ROW;
        } else if (navDrawerRows.get(position) instanceof NavDrawerSeperator) {
            viewType = TYPE_SEPERATOR;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return navDrawerRows != null ? navDrawerRows.size() : 0;
    }

    /**
     * Each holder class looks up its child views once when it is created, and onBindViewHolder
     * reuses them across binds.
     */
    static class NavDrawerBannerViewHolder extends RecyclerView.ViewHolder {
        public TextView tvText;
        public ImageView ivBanner;

        public NavDrawerBannerViewHolder(View itemView) {
            super(itemView);
            tvText = (TextView) itemView.findViewById(R.id.tvText);
            ivBanner = (ImageView) itemView.findViewById(R.id.ivBanner);
        }
    }

    static class NavDrawerHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvText;

        public NavDrawerHeaderViewHolder(View itemView) {
            super(itemView);
            tvText = (TextView) itemView.findViewById(R.id.tvText);
        }
    }

    static class NavDrawerRowViewHolder extends RecyclerView.ViewHolder {
        public TextView tvText;

        public NavDrawerRowViewHolder(View itemView) {
            super(itemView);
            tvText = (TextView) itemView.findViewById(R.id.tvText);
        }
    }

    static class NavDrawerSeperatorViewHolder extends RecyclerView.ViewHolder {
        public View line;

        public NavDrawerSeperatorViewHolder(View itemView) {
            super(itemView);
            line = (View) itemView.findViewById(R.id.line);
        }
    }
}
