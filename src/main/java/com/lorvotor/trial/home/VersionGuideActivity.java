/*
 * Shows a full-screen guide pager of pageCount empty FrameLayout pages. The can_finish intent
 * extra decides how the screen can be left. When it is false, the back key is swallowed and
 * skipping opens HomeActivity before finishing. When it is true, back works normally and skipping
 * only finishes. Finishing plays no transition animation.
 */
package com.lorvotor.trial.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;

import android.support.v4.view.PagerAdapter;
import ssk.android.support.v4.view.ViewPager;

public class VersionGuideActivity extends BaseActivity {
    /**
     * Intent extra. When true, back and skip simply close this screen instead of moving on to
     * HomeActivity.
     */
    public static final String EXTRA_CAN_FINISH = "can_finish";

    private int pageCount = 2;
    private int screenHeight;
    private boolean canFinish;
    private View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When can_finish is false, HomeActivity is started before this activity finishes.
            if(!canFinish){
                Intent intent = new Intent(VersionGuideActivity.this, HomeActivity.class);
                startActivity(intent);
            }
            finish();
        }
    };
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(icicle);
        disableTouchFilter();
        canFinish = getIntent().getBooleanExtra(EXTRA_CAN_FINISH, false);
        setContentView(R.layout.activity_version_guide);

        pager = (ViewPager) findViewById(R.id.guid_view_flow);
        GuideAdapter adapter = new GuideAdapter(this);
        pager.setAdapter(adapter);
        // pager.a is called with 1 here and again with pageCount on every resume.
        pager.a(1);
        pager.setDampingSupport(false);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenHeight = display.getHeight();
    }

    @Override
    protected void onResume() {
        pager.a(pageCount);
        super.onResume();
    }

    public class GuideAdapter extends PagerAdapter {
        private Context context;

        public GuideAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only View objects are removed, and instantiateItem always returns one.
            if (object != null && object instanceof View) {
                View view = (View) object;
                container.removeView(view);
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Each page is an empty FrameLayout that fills the container. It is added here and
            // removed again in destroyItem.
            FrameLayout reLayout = new FrameLayout(context);
            reLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            container.addView(reLayout);
            return reLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always rebuild pages
            return -2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed with no effect unless can_finish was set.
        if (keyCode == KeyEvent.KEYCODE_BACK && !canFinish) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing R.anim.none for both sides right after super.finish makes the close play no
        // transition animation.
        overridePendingTransition(R.anim.none, R.anim.none);

    }
}
