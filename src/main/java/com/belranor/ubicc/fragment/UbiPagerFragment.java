package com.belranor.ubicc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belranor.ubicc.R;
import com.belranor.ubicc.widget.UbiPagerAdapter;

/**
 * The pages of one device (see UbiPagerAdapter) in a ViewPager with a tab strip. It expects a
 * "deviceId" argument.
 */
public class UbiPagerFragment extends Fragment {
    public static final String TAG = "UbiPagerFragment";

    private ViewPager viewPager;

    /**
     * Implemented by every page; called when the pager shows that page.
     */
    public interface FragmentVisibleListener {
        void onFragmentVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(getActivity());
        // FragmentPagerAdapter tags its pages with the pager's id, and the pages it keeps on the
        // back stack look for it again, so the pager needs one that stays the same.
        viewPager.setId(R.id.viewPager);
        PagerTabStrip tabStrip = new PagerTabStrip(getActivity());
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        viewPager.addView(tabStrip, params);
        viewPager.setAdapter(new UbiPagerAdapter(getActivity(), getChildFragmentManager(),
                getArguments().getInt("deviceId", 0)));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment page = getChildFragmentManager().findFragmentByTag(
                        "android:switcher:" + viewPager.getId() + ":" + position);
                if (page != null) {
                    ((FragmentVisibleListener) page).onFragmentVisible();
                }
            }
        });
        return viewPager;
    }

    /**
     * The pages start the recognizer through this fragment, so its results are handed on to them;
     * each page picks its own request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment page : getChildFragmentManager().getFragments()) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
