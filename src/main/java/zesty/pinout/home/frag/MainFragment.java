package zesty.pinout.home.frag;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zesty.pinout.R;
import zesty.pinout.common.CommonFragment;
import zesty.pinout.common.CustomViewPager;
import zesty.pinout.home.adapter.MainFragmentPagerAdapter;

/**
 * Holder of a shutter item's tabs. "fragment_index" is the drawer position; the pager adapter
 * builds one tab per feature bit of that entry. Child fragments reach the public pager and tabs
 * through getParentFragment().
 */
public class MainFragment extends CommonFragment {
    public CustomViewPager viewPager;
    public TabLayout tabLayout;

    public static MainFragment newInstance(Bundle args) {
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        int index = getArguments().getInt("fragment_index");

        MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getChildFragmentManager(), getContext(), index);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.main_view_pager);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.main_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }
        return rootView;
    }
}
