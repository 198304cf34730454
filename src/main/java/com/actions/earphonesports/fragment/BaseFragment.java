package com.actions.earphonesports.fragment;

import android.support.v4.app.Fragment;

/**
 * The support-library fragment every page of the app extends.
 */
public class BaseFragment extends Fragment {
}
