package com.lorvotor.trial;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void projectLayoutInflatesThroughGeneratedR() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.lorvotor.trial", app.getPackageName());
        ViewGroup root = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.layout_page_loading, null);
        View label = root.getChildAt(1);
        assertEquals(app.getString(R.string.loading_text), ((TextView) label).getText().toString());
        assertEquals("正在加载…", app.getString(R.string.loading_text));
    }
}
