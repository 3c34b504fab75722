/*
 * Base for the home screen fragments. It reports a page start to UmengAnalytics on every resume
 * and a page end on every pause, both under the title field, so subclasses only need to set title
 * before the fragment resumes. The other overrides just call through to Fragment.
 */
package com.lorvotor.trial.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorvotor.trial.umeng.UmengAnalytics;

/**
 * Base fragment that reports page start and end to analytics under {@link #title}.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    /**
     * StylePageFragment never changes this default, so all of its pages report under this same
     * name.
     */
    protected String title = "BaseFragment";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.trackPageStart(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
