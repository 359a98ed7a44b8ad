/*
 * Feeds the cover flow one ImageView per drawable resource id in the array, reusing a view the
 * Gallery offers back, with each position serving as the item id.
 */
package com.belranor.ubicc.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Shows one image per app in the cover flow, in the order given.
 */
@SuppressWarnings("deprecation")
public class AppsSelectionAdapter extends BaseAdapter {
    /**
     * The size is in pixels, not dp, so every image gets a fixed 240 by 240 px square whatever the
     * screen density.
     */
    private static final int IMAGE_SIZE = 240;

    private int[] images;

    public AppsSelectionAdapter(int[] images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Integer getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. Image, scale type and size are all set again below,
        // so nothing from its earlier item stays.
        ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
        imageView.setImageResource(images[position]);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
        return imageView;
    }
}
