/*
 * Hosts the app's five-tab home screen. A tap on a tab view goes through TabClickListener to
 * selectTab, which hides every created tab fragment in one transaction, then adds the target
 * fragment on its first visit or shows it on later visits, so hidden fragments keep their state.
 * Each tab view's tag equals its TAB_ constant, which is how updateTabSelection finds the view to
 * highlight. Badge counts are kept by the HomeDataPresenter held in tabBar, and the public setters
 * here pass it badge views. The static instance field lets other screens switch tabs or refresh
 * fragments while the activity lives; onDestroy clears it, so those static calls then do nothing.
 */
package com.lorvotor.trial.home;

import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.BaseStyleFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.coupous.CoupousCollectionManager;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.redpackage.RedPackageLauncher;
import com.lorvotor.trial.search.SearchHistoryManager;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.threadpool.SequenceCounter;
import com.lorvotor.trial.threadpool.ThreadPools;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.lorvotor.trial.update.UpdateChecker;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends BaseStyleFragmentActivity {

    /**
     * Set in initFields and cleared at the end of onDestroy; every static helper below checks it
     * for null before use.
     */
    public static HomeActivity instance;
    /**
     * Each tab constant equals the index of its id in tabIds, and initTabs stores that index as
     * the view tag, so a tag compares directly with these constants.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_NEW = 1;
    public static final int TAB_TRIAL = 2;
    public static final int TAB_MSG = 3;
    public static final int TAB_MY = 4;
    /**
     * Starts at TAB_HOME because onCreate adds the home fragment and highlights the home tab;
     * selectTab changes it only after committing its transaction.
     */
    public int currentTab = TAB_HOME;
    private TabClickListener tabClickListener;
    /**
     * Public flag: when true, the next switch to an AccountFragment that already exists reloads
     * its data and resets the flag to false.
     */
    public static boolean pendingRefresh = false;

    private FragmentManager fragmentManager;
    private HomeFragment homeFragment;
    private HomeMenuFragment tabFragment0;

    private NewPageFragment newFragment;
    private TrialFragment trialFragment;
    private MsgFragment msgFragment;
    private AccountFragment myFragment;

    /**
     * Filled by initTabs in tabIds order; updateTabSelection walks it to move the highlight.
     */
    private List<View> tabViews;
    private TextView trialPointView;

    /**
     * Order matters: initFields runs first because initHomeFragment needs fragmentManager and
     * initTabs needs tabViews and tabBar. resumedOnce is reset so the onResume right after
     * creation skips the red package prompt, and checkClipboard runs last while currentTab is
     * still TAB_HOME.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home);
        initFields();
        initHomeFragment();
        initTabs();
        initNotification();
        // Passing 0 for both animations shows the activity with no transition.
        overridePendingTransition(0, 0);
        ApplicationInit.isUpgraded = false;
        RedPackageLauncher.showShareInvitation(this);
        resumedOnce = false;
        CoupousCollectionManager.reload();
        checkClipboard();
    }

    /**
     * Creates the data and image loaders; tabBar is built on the same DataPullover that
     * StyleZoneManager receives here and that onDestroy later cancels.
     */
    private void initFields() {
        instance = this;
        dataPullover = new DataPullover();
        pulloverManager = new ImageLoader();
        dataCache = BitmapCache.getInstance();
        fragmentManager = getSupportFragmentManager();
        tabClickListener = new TabClickListener();
        tabViews = new ArrayList<>();
        tabBar = new HomeDataPresenter(dataPullover);
        StyleZoneManager.loadZoneConfigAlt(dataPullover, false, null);
    }

    /**
     * The home tab shows tabFragment0 (re-tapping the tab reloads it). homeFragment is never
     * assigned in this class, so calls guarded on it do nothing.
     */
    private void initHomeFragment() {
        if (fragmentManager != null) {
            tabFragment0 = new HomeMenuFragment();
            tabFragment0.attach(this);
            fragmentManager.beginTransaction().add(R.id.container, tabFragment0).commit();
        }
    }

    private int[] tabIds = {R.id.hometab, R.id.newtab, R.id.trialtab, R.id.msgtab, R.id.mytab};

    /**
     * Each tab view gets the shared click listener and its index as tag, and only the home view
     * starts selected. The trial badge view goes to tabBar as its total badge, so tabBar must
     * already exist.
     */
    private void initTabs() {
        if (tabIds != null && tabIds.length != 0) {
            if (tabViews != null) {
                for (int i = 0; i < tabIds.length; i++) {
                    View view = findViewById(tabIds[i]);
                    view.setOnClickListener(tabClickListener);
                    view.setTag(i);
                    if (i == TAB_HOME) {
                        view.setSelected(true);
                    }
                    tabViews.add(view);
                }
            }
        }
        trialPointView = findViewById(R.id.trialPoint);
        tabBar.setTotalBadge(trialPointView);
    }

    /**
     * Compares each view's tag with position; a position that matches no tag leaves every tab
     * unselected.
     */
    private void updateTabSelection(int position) {
        for (View view : tabViews) {
            int tag = (int) view.getTag();
            if (tag == position) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Releases HomeFinishHelper before the framework finishes the activity, then turns off the
     * exit animation. Both the double back press and closeInstance end up here.
     */
    @Override
    public void finish() {
        HomeFinishHelper.release();
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Public, so code holding the activity can reach them; onDestroy cancels and nulls them, so
     * they are null after destruction.
     */
    public DataPullover dataPullover;
    public ImageLoader pulloverManager;
    public BitmapCache dataCache;

    /**
     * Fragments are released first, while the image loader and cache still exist for
     * releaseDataHandlers. Only then are the loaders cancelled and nulled, pooled thread work
     * cancelled and the sequence counter reset.
     */
    @Override
    protected void onDestroy() {
        releaseFragments(true);
        if (dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        if (pulloverManager != null) {
            pulloverManager.clearPendingViews();
            pulloverManager.recycle();
            pulloverManager.cancelTasks();
            pulloverManager = null;
        }
        if (dataCache != null) {
            dataCache.recycleAll();
            dataCache = null;
        }

        ThreadPools.getInstance().cancelAll();
        SequenceCounter.getInstance().reset();
        super.onDestroy();
        // Cancels the notification with id 1236, the id that RepeatNotificationReceiver posts
        // under.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1236);
        // Cleared last, so static helpers no longer reach the destroyed activity.
        instance = null;
    }

    //上次按返回键的时间
    private long lastBackPressTime = 0;

    /**
     * Back must be pressed twice within 2000 ms to exit. lastBackPressTime starts at 0, so the
     * first press always shows the toast. For example, a press at 10,000 ms stores 10,000; a
     * second at 11,500 (gap 1,500) disables analytics and finishes, while one at 12,500 (gap
     * 2,500) only shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.showShortResource(R.string.once_more_to_quit);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                UmengAnalytics.disable();
                finish();
            }
            // Consuming the back key keeps the default handler from finishing the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * False until the first onResume completes, so the red package prompt appears only on later
     * resumes.
     */
    private boolean resumedOnce = false;

    /**
     * Tab badges are refreshed from the server on every resume, the first included.
     */
    @Override
    protected void onResume() {
        UmengAnalytics.trackResume(this);
        refreshTrialBadge();
        if (resumedOnce) {
            RedPackageLauncher.showRedPackage(this, true);
        }
        resumedOnce = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.trackPause(this);
    }

    private void initNotification() {
        NotificationScheduler.schedule();
        UpdateChecker updateChecker = UpdateChecker.create(this, false, true);
        // UpdateChecker.create may return null, and then no update check runs.
        if (updateChecker != null) {
            updateChecker.checkUpdate(true);
        }
    }

    /**
     * Wraps the base context with CalligraphyContextWrapper so Calligraphy can apply its fonts to
     * views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A tap on a different tab switches to it; a tap on the current tab refreshes that tab's
     * fragment instead. The trial and message tabs switch only inside LoginGuard's onLoggedIn
     * callback, so a cancelled login leaves currentTab and the highlight unchanged.
     */
    class TabClickListener implements View.OnClickListener {

        public void onClick(View view) {

            // selectTab needs fragmentManager to begin its transaction.
            if (fragmentManager == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.hometab:
                    if (currentTab != TAB_HOME) {
                        selectTab(TAB_HOME);
                    } else {
                        if (homeFragment != null) {
                            homeFragment.refreshTabs();
                        } else if (tabFragment0 != null) {
                            tabFragment0.reloadStyle();
                        }
                    }
                    break;
                case R.id.newtab:
                    if (currentTab != TAB_NEW) {
                        selectTab(TAB_NEW);
                    } else {
                        if (newFragment != null) {
                            newFragment.refresh();
                        }
                    }
                    break;
                case R.id.trialtab:
                    if (currentTab != TAB_TRIAL) {
                        LoginGuard.getInstance().requireLogin(HomeActivity.this, new LoginGuard.LoginListener() {
                            @Override
                            public void onLoggedIn() {
                                selectTab(TAB_TRIAL);
                                if (trialFragment != null) {
                                    trialFragment.restoreSelectedTab();
                                }
                            }

                            @Override
                            public void onLoginCancelled() {
                            }
                        });
                    } else {
                        if (trialFragment != null) {
                            trialFragment.refresh();
                        }
                    }
                    break;
                case R.id.msgtab:
                    if (currentTab != TAB_MSG) {
                        LoginGuard.getInstance().requireLogin(HomeActivity.this, new LoginGuard.LoginListener() {
                            @Override
                            public void onLoggedIn() {
                                selectTab(TAB_MSG);
                            }

                            @Override
                            public void onLoginCancelled() {
                            }
                        });
                    } else {
                        // A second tap on messages refreshes the list and clears the message
                        // count, but only once the fragment exists.
                        if (msgFragment != null) {
                            msgFragment.refresh();
                            if (tabBar != null) {
                                tabBar.clearMessageCount();
                            }
                        }
                    }
                    break;
                case R.id.mytab:
                    if (currentTab != TAB_MY) {
                        selectTab(TAB_MY);
                    } else {
                        if (myFragment != null) {
                            myFragment.loadAccountData();
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Does nothing for -1 or for the current tab. The single transaction uses
     * commitAllowingStateLoss, so calls made from login callbacks or static helpers after the
     * state is saved don't throw. A position outside 0 to 4 other than -1 matches no case: every
     * fragment stays hidden and no tab is highlighted.
     */
    public void selectTab(int position) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        if (position == -1) {
            return;
        }
        if (currentTab == position) {
            return;
        }

        // 离开试用页面
        if (currentTab == TAB_TRIAL && position != TAB_TRIAL) {
            if (trialFragment != null) {
                // Clears the order count at the trial fragment's selected sub-tab index and
                // redraws the order badges, before that fragment is hidden.
                tabBar.clearOrderCount(trialFragment.getSelectedTab());
                tabBar.refreshOrderBadges();
            }
        }

        hideFragments(trans);
        switch (position) {
            // 首页
            case TAB_HOME:
                if (currentTab != TAB_HOME) {
                    if (tabFragment0 == null) {
                        tabFragment0 = new HomeMenuFragment();
                        tabFragment0.attach(this);
                        trans.add(R.id.container, tabFragment0);
                    } else {
                        trans.show(tabFragment0);
                    }
                }
                break;

            // 最新
            case TAB_NEW:
                if (currentTab != TAB_NEW) {
                    // First visit: the fragment is created, given this activity and added to the
                    // container. Later visits only show it, so it keeps its state.
                    if (newFragment == null) {
                        newFragment = new NewPageFragment();
                        newFragment.setActivity(this);
                        trans.add(R.id.container, newFragment);
                    } else {
                        trans.show(newFragment);
                    }
                }
                break;

            // 试用
            case TAB_TRIAL:
                if (currentTab != TAB_TRIAL) {
                    if (trialFragment == null) {
                        trialFragment = new TrialFragment();
                        trialFragment.setActivity(this);
                        trans.add(R.id.container, trialFragment);
                        // A newly created trial fragment also triggers a server badge refresh.
                        refreshTrialBadge();
                    } else {
                        trans.show(trialFragment);
                    }
                }
                break;

            // 消息
            case TAB_MSG:
                if (currentTab != TAB_MSG) {
                    if (msgFragment == null) {
                        msgFragment = new MsgFragment();
                        msgFragment.setActivity(this);
                        trans.add(R.id.container, msgFragment);
                    } else {
                        trans.show(msgFragment);
                        // An existing message fragment reloads only when tabBar reports messages;
                        // the count below is cleared on every switch to this tab.
                        if (tabBar != null && tabBar.hasMessages()) {
                            msgFragment.refresh();
                        }
                    }
                }
                if (tabBar != null) {
                    tabBar.clearMessageCount();
                }
                break;

            // 我的
            case TAB_MY:
                if (currentTab != TAB_MY) {
                    if (myFragment == null) {
                        myFragment = new AccountFragment();
                        myFragment.setActivity(this);
                        trans.add(R.id.container, myFragment);
                    } else {
                        trans.show(myFragment);

                        if (HomeActivity.pendingRefresh) {
                            myFragment.loadAccountData();
                            HomeActivity.pendingRefresh = false;
                        }
                    }
                }
                break;
        }

        trans.commitAllowingStateLoss();
        // currentTab changes last because the checks above compare against the tab being left.
        updateTabSelection(position);
        currentTab = position;
    }

    /**
     * Hides every created fragment, the current one included, so the caller only shows the target;
     * hidden fragments stay added to the container.
     */
    private void hideFragments(FragmentTransaction trans) {
        if (homeFragment != null) {
            trans.hide(homeFragment);
        }
        if (tabFragment0 != null) {
            trans.hide(tabFragment0);
        }
        if (newFragment != null) {
            trans.hide(newFragment);
        }
        if (trialFragment != null) {
            trans.hide(trialFragment);
        }
        if (msgFragment != null) {
            trans.hide(msgFragment);
        }
        if (myFragment != null) {
            trans.hide(myFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Finishes the live activity, if there is one; onDestroy then clears instance.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void saveState(Bundle outState) throws Exception {
        if (homeFragment != null) {
            homeFragment.saveState(outState);
        }
    }

    @Override
    public void restoreState(Bundle outState) throws Exception {
        if (homeFragment != null) {
            homeFragment.restoreState(outState);
        }
    }

    /**
     * Hands the five order badge views to tabBar, and refreshTabBar redraws them.
     */
    public void setOrderBadges(TextView badge0, TextView badge1, TextView badge2, TextView badge3, TextView badge4) {
        if (tabBar != null) {
            tabBar.setOrderBadges(badge0, badge1, badge2, badge3, badge4);
        }
    }

    public void refreshTabBar() {
        if (tabBar != null) {
            tabBar.refreshOrderBadges();
        }
    }

    /**
     * Passes count to tabBar.clearOrderCount, the same call selectTab makes with the trial sub-tab
     * index when leaving the trial tab.
     */
    public void setTrialPoint(int count) {
        if (tabBar != null) {
            tabBar.clearOrderCount(count);
        }
    }

    /**
     * Returns tabBar.findFirstNonZeroIndex, or 0 when there is no tabBar.
     */
    public int getTrialPoint() {
        return tabBar != null ? tabBar.findFirstNonZeroIndex() : 0;
    }

    public static void resumeTrial() {
        if (instance != null && instance.trialFragment != null) {
            instance.trialFragment.refresh();
        }
    }

    /**
     * Switches straight to the trial tab, with no LoginGuard step, then selects sub-tab point. On
     * a first visit selectTab has just created the trial fragment, so it is non-null here.
     */
    public static void jumpToTrialTab(int point) {
        if (instance != null) {
            instance.selectTab(TAB_TRIAL);
            if (instance.trialFragment != null) {
                instance.trialFragment.selectTab(point);
            }
        }
    }

    public static void selectTabStatic(int tab) {
        if (instance != null) {
            instance.selectTab(tab);
        }
    }

    /**
     * The tab switch does not wait on the login prompt. After the requireLogin call, the message
     * tab is selected, refreshed and its count cleared whatever the login outcome, and only a
     * successful login opens the style page. The refresh and the clear also run when messages is
     * already current, where selectTab returns early.
     */
    public static void openTrialPage() {
        if (instance != null) {
            LoginGuard.getInstance().requireLogin(instance, new LoginGuard.LoginListener() {
                @Override
                public void onLoggedIn() {
                    AppUtils.openStylePage(HomeActivity.instance, ApiUrls.API_4001_URL + "&sid=11", null);
                }

                @Override
                public void onLoginCancelled() {
                }
            });
            selectTabStatic(TAB_MSG);
            if (instance.msgFragment != null) {
                instance.msgFragment.refresh();
            }
            if (instance.tabBar != null) {
                instance.tabBar.clearMessageCount();
            }
        }
    }

    public void refreshTrialBadge() {
        if (tabBar != null) {
            tabBar.refreshFromServer();
        }
    }

    /**
     * Gives the trial fragment's selected sub-tab only while the trial tab is showing, and -1
     * otherwise or when no activity is live.
     */
    public static int currentTrialIndex() {
        if (instance != null && instance.currentTab == TAB_TRIAL && instance.trialFragment != null) {
            return instance.trialFragment.getSelectedTab();
        }
        return -1;
    }

    /**
     * setTabBarView and setTabBarExtra pass the two message badge views to tabBar.
     */
    public void setTabBarView(TextView view) {
        if (tabBar != null) {
            tabBar.setMessagesBadge(view);
        }
    }

    public void setTabBarExtra(TextView view) {
        if (tabBar != null) {
            tabBar.setMessageCountBadge(view);
        }
    }

    /**
     * Created in initFields, before initTabs needs it for the total badge.
     */
    private HomeDataPresenter tabBar;

    /**
     * With cleanId true every fragment is removed. With false the current tab's fragment is kept.
     * The transaction is committed allowing state loss, so the removed fragments leave the
     * container and their fields are nulled. tabFragment0 is never released.
     */
    private void releaseFragments(boolean cleanId) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        if (trans != null) {
            if (homeFragment != null && (cleanId || currentTab != TAB_HOME)) {
                trans.remove(homeFragment);
                // The fragment's onDestroy is called directly and its field nulled, so selectTab
                // builds a new fragment on the next visit.
                homeFragment.onDestroy();
                homeFragment = null;
            }
            if (newFragment != null && (cleanId || currentTab != TAB_NEW)) {
                trans.remove(newFragment);
                newFragment.onDestroy();
                newFragment = null;
            }
            if (trialFragment != null && (cleanId || currentTab != TAB_TRIAL)) {
                trans.remove(trialFragment);
                trialFragment.onDestroy();
                trialFragment = null;
            }
            if (msgFragment != null && (cleanId || currentTab != TAB_MSG)) {
                trans.remove(msgFragment);
                msgFragment.onDestroy();
                msgFragment = null;
            }
            if (myFragment != null && (cleanId || currentTab != TAB_MY)) {
                trans.remove(myFragment);
                myFragment.onDestroy();
                myFragment = null;
            }
            trans.commitAllowingStateLoss();
            // The image loader and cache are recycled only on a full release.
            if (cleanId) {
                releaseDataHandlers();
            }
        }
    }

    /**
     * On background, moderate or complete trim levels, drops the hidden tab fragments but keeps
     * the one on screen. For example, on the trial tab the new, message and account fragments are
     * removed, and the next tap on messages creates a fresh MsgFragment.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            releaseFragments(false);
        }
        super.onTrimMemory(level);
    }

    /**
     * Recycles pending views and cached bitmaps but keeps the references, unlike onDestroy, which
     * also cancels tasks and nulls them.
     */
    private void releaseDataHandlers() {
        if (pulloverManager != null) {
            pulloverManager.clearPendingViews();
            pulloverManager.recycle();
        }
        if (dataCache != null) {
            dataCache.recycleAll();
        }
    }

    public void checkClipboard() {
        if (currentTab == TAB_HOME) {
            String content = ClipboardUtil.getClipboardText();
            if (TextUtils.isEmpty(content)) {
                return;
            }
            if (content.length() > 100) {
                return;
            }
            if (content.toLowerCase().contains("http") || content.toLowerCase().contains("htm")) {
                return;
            }
            showSearchDialog(content);
        }
    }

    /**
     * Every way out of the dialog, whether search, cancel or back, calls
     * ClipboardUtil.clearClipboard. Touching outside the dialog does not dismiss it.
     */
    private void showSearchDialog(final String text) {
        CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(this);
        dialog.setTitle3("检测到剪贴板内容，是否进行搜索？");
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Search opens the search screen with the text as keyword and search_type set to
                // SearchHistoryManager.TYPE_HISTORY.
                Bundle bundle = new Bundle();
                bundle.putInt("search_type", SearchHistoryManager.TYPE_HISTORY);
                bundle.putString("keyword", text);
                SearchHistoryManager.startSearchActivity(HomeActivity.this, bundle);
                ClipboardUtil.clearClipboard();
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ClipboardUtil.clearClipboard();
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setOnCancelListener2(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ClipboardUtil.clearClipboard();
            }
        });
        dialog.setOutsideCancelable(false);
        dialog.show2();
    }

    private ArrayList<OnTouchDispatchListener> tabListeners = new ArrayList<>(10);

    public interface OnTouchDispatchListener {
        boolean onTouch(MotionEvent ev);
    }
}
