/*
 * Builds the tabs of one main screen from a feature bitmask that LeftDrawerListViewMgr returns for
 * the fragment index. Tabs come in a fixed order: settings, shutter, voice shutter, external
 * setting. Only those whose mask bits are set appear. The icon list and the fragment lookup walk
 * the same order, so each position gets a matching icon and fragment. The tab count is fixed at
 * construction from the icons collected.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import zesty.pinout.R;
import zesty.pinout.common.LeftDrawerListViewMgr;
import zesty.pinout.home.frag.SimpleReleaseSettingFragment;
import zesty.pinout.home.frag.SimpleReleaseVoiceFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private int mTabCount;
    private int mFragmentIndex;
    private static final String ARG_PAGE = "ARG_PAGE";
    private List<Integer> mImageResIdList = new ArrayList<Integer>();


    public MainFragmentPagerAdapter(FragmentManager fm, Context context, int fragmentIndex) {
        super(fm);
        mContext = context;
        mFragmentIndex = fragmentIndex;

        // Icons must be collected before the count is read, since the count is the number of icons
        // added.
        initTabImageResId(fragmentIndex);
        mTabCount = mImageResIdList.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment receives its tab position under ARG_PAGE. A null result, when no enabled
        // tab matches, gets no arguments.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        Fragment fragment = initTabFragment(mFragmentIndex, position);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mTabCount;
    }

    private void initTabImageResId(int fragmentIndex) {
        // Each fully set mask adds one icon, in the same order initTabFragment tests them. A mask
        // with only Shutter and ExternalSetting yields two icons: record, then settings.
        int feature = LeftDrawerListViewMgr.GetFragmentMask(fragmentIndex);

        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_ShutterSetting)) {
            mImageResIdList.add(R.drawable.glyphicons_30_notes);
        }
        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_Shutter)) {
            mImageResIdList.add(R.drawable.glyphicons_170_record);
        }
        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_VoiceShutter)) {
            mImageResIdList.add(R.drawable.glyphicons_301_microphone);
        }
        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_ExternalSetting)) {
            mImageResIdList.add(R.drawable.glyphicons_281_settings);
        }
    }

    /**
     * Inflates a tab view showing the icon for position. The position must be below getCount, or
     * ArrayList.get throws IndexOutOfBoundsException.
     */
    public View getTabView(int position) {
        View tab = LayoutInflater.from(mContext).inflate(R.layout.tab_item, null);
        ImageView img = (ImageView) tab.findViewById(R.id.imageView);
        img.setImageResource(mImageResIdList.get(position));
        return tab;
    }

    /**
     * Maps a tab position to a fragment: each enabled tab either matches index 0 or decrements
     * index. With only Shutter and ExternalSetting set, position 1 passes the shutter (index goes
     * from 1 to 0) and returns a new SimpleReleaseSettingFragment.
     */
    private Fragment initTabFragment(int fragmentIndex, int position) {
        int feature = LeftDrawerListViewMgr.GetFragmentMask(fragmentIndex);
        int index = position;

        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_ShutterSetting)) {
            if (index == 0) {
                return LeftDrawerListViewMgr.GetFragment(fragmentIndex, LeftDrawerListViewMgr.FragmentType.Settings);
            }
            index--;
        }

        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_Shutter))  {
            if (index == 0) {
                return LeftDrawerListViewMgr.GetFragment(fragmentIndex, LeftDrawerListViewMgr.FragmentType.Shutter);
            }
            index--;
        }

        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_VoiceShutter)) {
            if (index == 0) {
                return new SimpleReleaseVoiceFragment();
            }
            index--;
        }

        // The last tab needs no decrement; positions beyond it fall through to null.
        if (checkMask(feature, LeftDrawerListViewMgr.FragmentMask_ExternalSetting)) {
            if (index == 0) {
                return new SimpleReleaseSettingFragment();
            }
        }

        return null;
    }

    /**
     * True only if every bit of mask is set in feature, so a multi-bit mask needs all of its bits.
     */
    private boolean checkMask(int feature, int mask) {
        return ((feature & mask) == mask);
    }
}
