/*
 * Hosts the history pages. A radio group of three tabs swaps a page from FragmentFactory into the
 * child container by its tag, and a share menu item screenshots the window and hands the file path
 * to SwipeActivity. A new page checks the today tab, which fires the tab listener and so shows the
 * first page.
 */
package com.actions.earphonesports.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.SwipeActivity;
import com.actions.earphonesports.utils.SportsShare;

import java.io.File;

/**
 * The history page: three tabs (today, month, all) switch the page shown below them; the share
 * item shares a screenshot.
 */
public class HistoryFragment extends BaseFragment {
    private static final String TAG = HistoryFragment.class.getSimpleName();

    private RadioGroup mTabGroup;

    private RadioGroup.OnCheckedChangeListener mOnTabChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // This runs only on a change of check. Checking the tab that is already checked does
            // nothing, so the page is not rebuilt.
            switch (checkedId) {
            case R.id.history_tab_today:
                showPage(FragmentFactory.FRAGMENT_HISTORY_TODAY);
                break;
            case R.id.history_tab_month:
                showPage(FragmentFactory.FRAGMENT_HISTORY_MONTH);
                break;
            case R.id.history_tab_all:
                showPage(FragmentFactory.FRAGMENT_HISTORY_ALL);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        mTabGroup = (RadioGroup) rootView.findViewById(R.id.history_tabs);
        mTabGroup.setOnCheckedChangeListener(mOnTabChangedListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.fragment_history_title);
        // A restored page is kept by the child fragment manager; a new one starts on today.
        if (savedInstanceState == null) {
            mTabGroup.check(R.id.history_tab_today);
        }
    }

    private void showPage(String tag) {
        Log.d(TAG, "showPage:" + tag);
        // replace removes the page already in the container before adding the new one. The tag is
        // the factory name of the page.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.history_container, FragmentFactory.createFragment(tag), tag)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // getShareImage draws the current window, including the active tab's page, into
            // share.png and returns that file.
            File file = SportsShare.getShareImage(getActivity());
            ((SwipeActivity) getActivity()).showShare(file.getAbsolutePath());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
