/*
 * Supplies the two pages of a view pager for one device: a device page and an utterance page. Each
 * page gets the device ID in its arguments under the key "deviceId", and titles come from string
 * resources.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belranor.ubicc.R;
import com.belranor.ubicc.fragment.UbiDeviceFragment;
import com.belranor.ubicc.fragment.UbiPagerFragment;
import com.belranor.ubicc.fragment.UbiUtteranceFragment;

public class UbiPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount returns this, so the valid positions are 0 and 1, matching the cases in getItem and
     * getPageTitle.
     */
    public static final int NUM_PAGES = 2;

    private Context context;
    private int deviceId;

    public UbiPagerAdapter(Context context, FragmentManager fm, int deviceId) {
        super(fm);
        this.context = context;
        this.deviceId = deviceId;
    }

    /**
     * FragmentPagerAdapter calls this only when its manager holds no fragment for the position
     * yet. Both pages must implement FragmentVisibleListener. Any position other than 0 or 1
     * leaves fragment null, which fails the instanceof check and also throws.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch(position){
            case 0:
                fragment = new UbiDeviceFragment(); // device data fragment
                break;
            case 1:
                fragment = new UbiUtteranceFragment(); // device utterance fragment
                break;
        }
        if(fragment instanceof UbiPagerFragment.FragmentVisibleListener){
            // put the device ID in the bundle for the fragment
            Bundle b = new Bundle();
            b.putInt("deviceId", deviceId);
            fragment.setArguments(b);
        }
        else{
            throw new IllegalStateException("Fragment must implement FragmentVisibleListener");
        }
        return fragment;
    }

    /**
     * Positions other than 0 and 1 get an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch(position){
            case 0:
                title = context.getString(R.string.vp_device);
                break;
            case 1:
                title = context.getString(R.string.vp_utterance);
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }
}
