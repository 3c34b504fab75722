/*
 * Exercises ImageSelectorActivity and its preview against two PNGs added to the gallery before
 * each test. Each test builds a bare caller, lets ImageSelectorActivity.start record its intent,
 * and then builds the picker from that intent. Robolectric only records started activities and
 * does not run them. The grid fills asynchronously, so waitFor idles the main looper until the
 * adapter and the laid-out children match. The picked paths are read from the picker's shadow as
 * the "outputList" extra of its result.
 */
package com.lorvotor.trial.image.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Picking local pictures from MediaStore for the evaluation and appeal screens. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectorActivityTest {

    /**
     * Absolute paths of the two pictures. The tests expect newer at grid position 1 and older at
     * position 2, with the camera cell at 0.
     */
    private String newer;
    private String older;

    @Before
    public void putTwoPicturesIntoMediaStore() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        newer = writePicture(new File(dir, "b.png"));
        older = writePicture(new File(dir, "a.png"));
        // Registers both files in the order newer, older, which matches the grid order the tests
        // expect.
        Host.gallery(new File(newer), new File(older));
    }

    @Test
    public void picksTwoPicturesAndHandsTheirPathsBack() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageSelectorActivity picker = openPicker(caller, 3);
        RecyclerView grid = showGrid(picker, 3); // camera cell + 2 pictures

        clickCheck(grid, 1);
        clickCheck(grid, 2);
        // The done label shows the number picked over the maximum, here 2 of 3.
        assertEquals("完成(2/3)", textOf(picker, R.id.done_text));
        picker.findViewById(R.id.done_text).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Both paths come back, newer then older, which is the order they were checked.
        assertEquals(Arrays.asList(newer, older), result.getStringArrayListExtra("outputList"));
    }

    @Test
    public void refusesMoreThanTheMaximumAndUnchecksFreely() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageSelectorActivity picker = openPicker(caller, 1);
        RecyclerView grid = showGrid(picker, 3);

        // With a maximum of 1, the second check is refused with a toast. Unchecking position 1
        // frees the slot, so position 2 can then be checked, and only the older picture is
        // returned.
        clickCheck(grid, 1);
        clickCheck(grid, 2);
        assertEquals("你最多可以选择1张图片", ShadowToast.getTextOfLatestToast());
        clickCheck(grid, 1);
        clickCheck(grid, 2);
        picker.findViewById(R.id.done_text).performClick();

        assertEquals(Arrays.asList(older), shadowOf(picker).getResultIntent().getStringArrayListExtra("outputList"));
    }

    @Test
    public void aPictureTappedOpensThePreviewWhoseDoneFinishesThePick() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageSelectorActivity picker = openPicker(caller, 3);
        RecyclerView grid = showGrid(picker, 3);

        // Tapping the picture itself, not its check box, starts ImagePreviewActivity for a result.
        // The preview is then built from the recorded intent.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent previewIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
        // The preview fills its pager asynchronously, so the test waits for the pager and its
        // adapter before reading the title.
        waitFor(new Condition() {
            public boolean met() {
                return preview.findViewById(R.id.preview_pager) != null
                        && ((android.support.v4.view.ViewPager) preview.findViewById(R.id.preview_pager)).getAdapter() != null;
            }
        });
        // The picture tapped at grid position 2 is the second of two, so the title reads 2/2.
        assertEquals("2/2", textOf(preview, R.id.title));
        preview.findViewById(R.id.checkbox_select).performClick();
        preview.findViewById(R.id.done_text).performClick();

        // Robolectric does not pass the preview's result back, so the test hands it to the picker.
        // The picker then finishes with the picture chosen in the preview.
        shadowOf(picker).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(older), shadowOf(picker).getResultIntent().getStringArrayListExtra("outputList"));
    }

    private ImageSelectorActivity openPicker(Activity caller, int max) {
        // MODE_MULTIPLE together with max sets how many pictures may be checked before a toast
        // refuses more.
        ImageSelectorActivity.start(caller, max, ImageSelectorActivity.MODE_MULTIPLE, true, true, false);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
    }

    private RecyclerView showGrid(ImageSelectorActivity picker, final int items) {
        // The grid's RecyclerView is the first child of the image_grid frame.
        final RecyclerView grid = (RecyclerView) ((FrameLayout) picker.findViewById(R.id.image_grid)).getChildAt(0);
        waitFor(new Condition() {
            public boolean met() {
                // Both the adapter count and the attached children must reach items. Otherwise
                // findViewHolderForAdapterPosition could return null for a cell that is not yet
                // laid out.
                return grid.getAdapter().getItemCount() == items && grid.getChildCount() == items;
            }
        });
        return grid;
    }

    private static void clickCheck(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check).performClick();
    }

    private static String textOf(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    interface Condition {
        boolean met();
    }

    /** The folder loader queries on a worker thread and answers on the main looper. */
    private static void waitFor(Condition condition) {
        // Allows ten seconds in all. Each round runs 50 ms of main-looper work, then sleeps 20 ms
        // so the loader's worker thread can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String writePicture(File file) throws Exception {
        // A 40 by 30 ARGB bitmap compressed to PNG gives a real, decodable image file. The
        // returned absolute path is what the picker later hands back.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
