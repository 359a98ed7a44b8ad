/*
 * Presents the post list as an expandable list in which each post is a group with exactly one
 * child, its body. A group row uses the platform two-line item for subject and time. The child is
 * a padded TextView that shows the post's HTML as styled text with links that respond to taps. Ids
 * are plain positions, and hasStableIds reports false to match, because positions shift when the
 * list changes.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belranor.ubicc.entity.NewsPost;

import java.util.List;

/**
 * Shows each post as a group with its subject and time; expanding it shows the post's text.
 */
public class NewsAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<NewsPost> posts;

    public NewsAdapter(Context context, List<NewsPost> posts) {
        mContext = context;
        this.posts = posts;
    }

    @Override
    public int getGroupCount() {
        return posts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every post has exactly one child, so the list only ever asks for child position 0.
        return 1;
    }

    @Override
    public NewsPost getGroup(int groupPosition) {
        return posts.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // The child is the raw HTML string, and getChildView turns it into styled text.
        return posts.get(groupPosition).getHtml();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group view is reused, and both of its texts are set again so it shows only
        // this post.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getSubject());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getGroup(groupPosition).getTime());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast holds because this method creates every child view, and each one is a plain
        // TextView.
        TextView view = convertView != null ? (TextView) convertView : new TextView(mContext);
        // Padding is in raw pixels: 32 left and right, 16 top and bottom.
        view.setPadding(32, 16, 32, 16);
        view.setText(Html.fromHtml(getChild(groupPosition, childPosition)));
        // Without LinkMovementMethod the links from the HTML would be drawn but would not respond
        // to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report themselves as not selectable, so the list gives the body no selection
        // of its own.
        return false;
    }
}
