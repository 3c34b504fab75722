/*
 * Keeps an app-wide singleton stack of live BaseActivity instances, newest on top, plus static
 * helpers that ask ActivityManager which task is in front. Push, pop, lookup and removal go
 * through a StackTask. Its execute first reconciles the separate count field: when count exceeds
 * 16 it drops the oldest entries, and when count is at zero or below it empties the stack. Only
 * then does it run the task body. Lookups walk from index count-1 down to 0, so they see the
 * newest activity first. pushActivity and removeActivity share removeExisting, which matches by
 * reference, so an activity pushed again moves to the top rather than appearing twice.
 */
package com.lorvotor.trial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.lorvotor.trial.home.HomeActivity;
import com.solmevo.trial.util.Logger;

import java.util.List;
import java.util.Stack;

public class ActivityStack {
    //超过最大值时从栈底删除，避免stack过大
    private static final int MAX_ACTIVITIES = 16;
    /**
     * Number of entries the class believes are on the stack. Loops index by this instead of
     * activities.size(), so it has to move with every push and removal. StackTask.execute clamps
     * it, and removeExisting resets it to the real size before searching.
     */
    int count = 0;
    Stack<BaseActivity> activities = new Stack<>();

    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Drops the references without calling finish on them; finishAll is the variant that also
     * finishes each activity.
     */
    public void clear() {
        if (activities != null)
            activities.clear();
        count = 0;
    }

    /**
     * Returns null on an empty stack, and count is lowered only when an entry was actually popped.
     */
    public BaseActivity pop() {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                BaseActivity activity = null;
                if (activities != null && !activities.isEmpty())
                    activity = activities.pop();
                if (activity != null) count--;
                return activity;
            }
        }.execute();
    }

    public BaseActivity removeActivity(BaseActivity activity) {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                return removeExisting(activity);
            }
        }.execute();
    }

    /**
     * Unlike removeActivity, this uses Stack.remove(Object), which compares with equals and
     * removes the lowest matching index. It reports only whether something was removed.
     */
    public boolean tryRemove(BaseActivity activity) {
        return (boolean) new StackTask<Object>() {
            @Override
            public Object run() {
                boolean result = false;
                if (activities != null)
                    result = activities.remove(activity);
                if (result) count--;
                return result;
            }
        }.execute();
    }

    public boolean hasActivity(ActivityPredicate predicate) {
        return findActivity(predicate) != null;
    }

    public BaseActivity getTopActivity() {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                BaseActivity activity = null;
                if (activities != null && !activities.isEmpty())
                    activity = activities.peek();
                return activity;
            }
        }.execute();
    }

    /**
     * Scans from the top, so when two entries match, the more recently pushed one is returned;
     * null when none match.
     */
    public BaseActivity findActivity(ActivityPredicate predicate) {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        BaseActivity activity = activities.get(i);
                        if (predicate.test(activity))
                            return activity;
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Index counts down from the top. With count 5, index 0 maps to position 4 (the top) and index
     * 4 to position 0 (the bottom). Index 5 or any negative index gives a position outside 0..4
     * and returns null.
     */
    public BaseActivity getActivityAt(int index) {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                if (count > 0) {
                    int position = count - index - 1;
                    if (position >= 0 && position < count)
                        return activities.get(position);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same top-down scan as findActivity, but it skips null entries and any activity whose
     * isFinishing() is true. An activity that has called finish but is still listed is therefore
     * passed over.
     */
    public BaseActivity getTopRunningActivity() {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                if (count > 0)
                    for (int i = count - 1; i >= 0; i--) {
                        BaseActivity it = activities.get(i);
                        if (it != null && !it.isFinishing())
                            return it;
                    }
                return null;
            }
        }.execute();
    }

    /**
     * Removing the same instance first keeps each activity listed at most once and moves a
     * re-pushed one to the top. The clamp in execute has already run for this call, so a push from
     * 16 leaves 17 entries until the next wrapped call trims the oldest.
     */
    public BaseActivity pushActivity(BaseActivity activity) {
        return (BaseActivity) new StackTask<Object>() {
            @Override
            public Object run() {
                removeExisting(activity);
                count++;
                return activities != null ? activities.push(activity) : null;
            }
        }.execute();
    }

    /**
     * Uses isInstance, so an activity of any subclass of clazz also counts; a null clazz yields
     * false.
     */
    public boolean hasActivityOfClass(Class<?> clazz) {
        return (boolean) new StackTask<Object>() {
            @Override
            public Object run() {
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        BaseActivity it = activities.get(i);
                        if (it != null && clazz != null && clazz.isInstance(it))
                            return true;
                    }
                }
                return false;
            }
        }.execute();
    }

    /**
     * Reads the counter without going through StackTask, so right after a push that raised it to
     * 17 it reports 17.
     */
    public int getSize() {
        return count;
    }

    /**
     * Logs class names top first; an empty stack logs nothing.
     */
    public void printStack() {
        if (activities != null && activities.size() > 0) {
            StringBuilder out = new StringBuilder();
            out.append("[");
            BaseActivity it;
            int size = activities.size();
            for (int i = size - 1; i >= 0; i--) {
                it = activities.get(i);
                if (it != null) {
                    out.append(it.getClass().getSimpleName());
                    if (i > 0)
                        out.append(", ");
                }
            }
            Logger.debug(out.append("]"));
        }
    }

    //从栈中移除指定的activity并返回它
    final BaseActivity removeExisting(BaseActivity activity) {
        BaseActivity existing = null;
        // count guards on the counter and size() on the real stack; both must be positive before
        // searching.
        if (count > 0 && activity != null && activities != null && activities.size() > 0) {
            // Resyncs the counter with the real size so the loop below only indexes existing
            // positions.
            count = activities.size();
            for (int i = count - 1; i >= 0; i--) {
                BaseActivity it = activities != null && !activities.isEmpty() ? activities.get(i) : null;
                // Identity comparison: an equal but distinct activity is not removed, and the
                // break means only the match nearest the top is taken.
                if (it != null && it == activity) {
                    existing = it;
                    if (activities != null) {
                        activities.remove(i);
                        count--;
                    }
                    break;
                }
            }
        }
        return existing;
    }

    /**
     * Non-static inner class, so every anonymous task reads and writes the enclosing stack's count
     * and activities.
     */
    abstract class StackTask<T> {
        public T execute() {
            // Example: with count 19 the loop runs three times, removing index 0 each time to
            // discard the three oldest entries, and count becomes 16.
            if (count > MAX_ACTIVITIES) {
                for (int i = count - MAX_ACTIVITIES; i > 0; i--) {
                    if (activities != null)
                        activities.remove(0);//最底部
                }
                count = MAX_ACTIVITIES;
            } else if (count <= 0) {
                if (activities != null && !activities.isEmpty())
                    activities.clear();
                count = 0;
            }
            return run();
        }

        public abstract T run();
    }

    /**
     * Compares the package of the top activity in the first task ActivityManager returns with the
     * app's own package; false when no task comes back.
     */
    public static boolean isAppOnTop() {
        ActivityManager.RunningTaskInfo runningTask = getRunningTopTask();
        return runningTask != null &&
                ApplicationInit.packageName.equals(runningTask.topActivity.getPackageName());
    }

    /**
     * Short-circuit order means getRunningTopTask is asked only for a non-null activity; the match
     * is on the full component name.
     */
    public static boolean isActivityOnTop(Activity activity) {
        ActivityManager.RunningTaskInfo runningTask;
        return activity != null &&
                (runningTask = ActivityStack.getRunningTopTask()) != null &&
                activity.getComponentName().equals(runningTask.topActivity);
    }

    public static ActivityManager.RunningTaskInfo getRunningTopTask() {
        List<ActivityManager.RunningTaskInfo> runningTasks = getRunningTasks2(1);
        return runningTasks != null && !runningTasks.isEmpty() ? runningTasks.get(0) : null;
    }

    /**
     * A num of zero or less returns null without querying the system, and getRunningTopTask treats
     * null like an empty list.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks2(int num) {
        return num > 0 ? ((ActivityManager) ApplicationInit.context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(num) : null;
    }

    /**
     * Walks from the top down, removing and finishing each entry that is not the given instance.
     * Removing at i leaves the indices below i unchanged, so the downward loop stays valid. This
     * path bypasses StackTask, so no clamp runs first.
     */
    public void finishOthers(Activity activity) {
        BaseActivity it;
        if (count > 0 && activity != null) {
            for (int i = count - 1; i >= 0; i--) {
                it = activities != null && !activities.isEmpty() ? activities.get(i) : null;
                if (it != null && it != activity) {
                    if (activities != null) {
                        activities.remove(i);
                        count--;
                    }
                    it.finish();
                }
            }
        }
    }

    /**
     * Finishes from bottom to top using the size read before the loop, then clears the stack and
     * resets count together.
     */
    public void finishAll() {
        if (activities != null) {
            int size = activities.size();
            for (int i = 0; i < size; i++) {
                if (activities.get(i) != null) {
                    activities.get(i).finish();
                }
            }
            activities.clear();
            count = 0;
        }
    }

    /**
     * An exception from either step is caught and ignored; if finishAll throws, closeInstance is
     * skipped.
     */
    public void exitApp() {
        try {
            finishAll();
            HomeActivity.closeInstance();
        } catch (Exception e) {
        }
    }

    public interface ActivityPredicate {
        boolean test(BaseActivity activity);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches InstanceHolder, and JVM
     * class initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }
}
