package com.belranor.ubicc.navdrawer;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.fragment.AccountSettingsFragment;
import com.belranor.ubicc.fragment.ContactsFragment;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.LessonsFragment;
import com.belranor.ubicc.fragment.MediaStreamingFragment;
import com.belranor.ubicc.fragment.NewsFragment;
import com.belranor.ubicc.fragment.UtteranceFragment;
import com.belranor.ubicc.navdrawer.rows.NavDrawerBanner;
import com.belranor.ubicc.navdrawer.rows.NavDrawerBaseItem;
import com.belranor.ubicc.navdrawer.rows.NavDrawerRow;
import com.belranor.ubicc.navdrawer.rows.NavDrawerSeperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer component: shows a drawer list with the available
 * navigation destinations.
 */
public class NavDrawerFragment extends Fragment implements NavDrawerAdapter.OnNavDrawerItemSelectedListener {

    /**
     * Our tag so we can find ourselves again later among the fragments if we
     * need to.
     */
    public static final String TAG = "NavDrawerFragment";

    /**
     * Shared preference that tracks whether the user has opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "nav-drawer-learned";

    /**
     * Remember the position of the selected item.
     */
    private static final String PREF_SELECTED_POSITION = "selected-nav-drawer-position";

    /**
     * As we're using a Toolbar, we should retain a reference to the
     * ActionBarDrawerToggle instance so we can call onDrawerOpened &
     * onDrawerClosed to change the Toolbar's navigation icon
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * The drawer layout
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Did the user see the navigation drawer yet?
     */
    private boolean mUserLearnedDrawer;

    /**
     * The persisted selection position
     */
    private int mCurrentSelectedPosition;

    /**
     * View of the Fragment that holds the Container View.
     */
    private View mFragmentContainerView;

    /**
     * Was this fragment restored from a saved instance?
     */
    private boolean mFromSavedInstanceState;

    /**
     * Reads the stored drawer flag and selection; a saved instance state overrides the stored
     * position and marks the restore so initialize does not auto-open the drawer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // only show drawer on launch if the user has not yet seen
        mUserLearnedDrawer = Boolean.valueOf(AppUtil.readSharedSetting(getActivity(),
                PREF_USER_LEARNED_DRAWER, "false"));
        // The stored value must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        mCurrentSelectedPosition = Integer.valueOf(AppUtil.readSharedSetting(getActivity(),
                PREF_SELECTED_POSITION, "0"));
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(PREF_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_drawer_fragment, container, false);
        RecyclerView mDrawerList = (RecyclerView) view.findViewById(R.id.rvNavDrawer);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(layoutManager);
        mDrawerList.setHasFixedSize(true);
        // Adapter positions are indexes into this list, and selectItem's switch depends on that
        // order.
        List<NavDrawerBaseItem> navigationItems = getMenu();
        NavDrawerAdapter adapter = new NavDrawerAdapter(getActivity(), navigationItems, this);
        mDrawerList.setAdapter(adapter);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // initialize must have run before any configuration change arrives, because the toggle is
        // only created there.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where its presence also sets mFromSavedInstanceState.
        outState.putInt(PREF_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSelected(int position) {
        selectItem(position);
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's
     *                     layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void initialize(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Call this only after the activity's content view is set, or the container lookup finds
        // nothing; openDrawer, closeDrawer and the toggle all need these fields.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                toolbar, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after this fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) return;
                // calls onPrepareOptionsMenu()
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to
                    // prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    AppUtil.saveSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "true");
                }
                ActivityCompat.invalidateOptionsMenu(getActivity());

            }
        };
        // Auto-opens only on a fresh start, never after a restore, so a rotation does not reopen a
        // drawer the user closed.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the current layout pass, once DrawerLayout has restored
                // its open or closed state, keeping the toolbar icon in step.
                mActionBarDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public boolean isDrawerOpen() {
        // Returns false rather than failing when initialize has not run yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Generates the row items for the navigation drawer list.
     *
     * @return the rows for the navigation drawer list.
     */
    public List<NavDrawerBaseItem> getMenu() {
        // Row order fixes the positions handled in selectItem: 0 banner, 1 to 6 the main screens,
        // 7 separator, 8 Account Settings, 9 Visit Portal. Changing the order means updating that
        // switch too.
        List<NavDrawerBaseItem> items = new ArrayList<>();
        // The banner text is the stored "userId" setting, or empty when none is stored.
        items.add(new NavDrawerBanner(AppUtil.readSharedSetting(getActivity(), "userId", ""),
                AppUtil.getDrawable(getActivity(), R.drawable.ubi_banner)));
        items.add(new NavDrawerRow("Home", AppUtil.getDrawable(getActivity(), R.drawable.ic_home)));
        items.add(new NavDrawerRow("Lessons", AppUtil.getDrawable(getActivity(), R.drawable.ic_lessons)));
        items.add(new NavDrawerRow("News", AppUtil.getDrawable(getActivity(), R.drawable.ic_news)));
        items.add(new NavDrawerRow("Utterance", AppUtil.getDrawable(getActivity(), R.drawable.ic_utterance)));
        items.add(new NavDrawerRow("Contacts", AppUtil.getDrawable(getActivity(), R.drawable.ic_contacts)));
        items.add(new NavDrawerRow("Media Streaming", AppUtil.getDrawable(getActivity(), R.drawable.ic_play)));
        items.add(new NavDrawerSeperator(AppUtil.getDrawable(getActivity(), R.drawable.nav_drawer_seperator)));
        items.add(new NavDrawerRow("Account Settings", AppUtil.getDrawable(getActivity(), R.drawable.ic_settings)));
        items.add(new NavDrawerRow("Visit Portal", AppUtil.getDrawable(getActivity(), R.drawable.ic_portal)));
        return items;
    }

    /**
     * Handles selection of the items in the navigation drawer.
     *
     * @param position the position of the item in the menu.
     */
    public void selectItem(int position) {
        // The position is saved even for rows with no action, such as the banner at 0 and the
        // separator at 7, which only close the drawer.
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        AppUtil.saveSharedSetting(getActivity(), PREF_SELECTED_POSITION, Integer.toString(mCurrentSelectedPosition));
        switch (position) {
            case 1://Home
                ViewUtil.replaceFragment(getActivity(), new HomeFragment(), null);
                break;
            case 2://Lessons
                ViewUtil.replaceFragment(getActivity(), new LessonsFragment(), null);
                break;
            case 3://News
                ViewUtil.replaceFragment(getActivity(), new NewsFragment(), null);
                break;
            case 4://Utterance
                ViewUtil.replaceFragment(getActivity(), new UtteranceFragment(), null);
                break;
            case 5://Contacts
                ViewUtil.replaceFragment(getActivity(), new ContactsFragment(), null);
                break;
            case 6://Media Streaming
                ViewUtil.replaceFragment(getActivity(), new MediaStreamingFragment(), null);
                break;
            case 8://Account Settings
                // Unlike the other screens, this one is added with addFragment instead of
                // replacing the current fragment.
                ViewUtil.addFragment(getActivity(), new AccountSettingsFragment(), null);
                break;
            case 9://Visit Portal
                // Opens the portal in an external viewer, so it leaves this activity's fragment
                // stack untouched.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.vendor.example")));
                break;
            default:
                break;
        }
    }

}
