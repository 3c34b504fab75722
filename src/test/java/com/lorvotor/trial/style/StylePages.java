/*
 * Shared helpers for the style tests. open starts StyleActivity on a backend link and waits until
 * it is on top, and layout returns its StyleLayout. rows builds every adapter row, and formViews
 * collects the FormView instances under a view depth-first. Callers chain them in that order:
 * open, then layout, then rows or formViews.
 */
package com.lorvotor.trial.style;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleLayout;

import java.util.ArrayList;
import java.util.List;

/** What the style-page tests share: opening a page in StyleActivity and reading its rows. */
final class StylePages {

    /**
     * Private constructor, because the class holds only static helpers.
     */
    private StylePages() {
    }

    /** Opens StyleActivity on the 4001 page of sid (plus query) as a server link would. */
    static StyleActivity open(Host host, Backend backend, String query) {
        // The backend URL for action 4001 with the given query is wrapped as xaction:byte(...),
        // the form the activity reads from KEY_VISIT_URL.
        Intent intent = new Intent(host.app(), StyleActivity.class)
                .putExtra(StyleActivity.KEY_VISIT_URL, "xaction:byte(" + backend.apiUrl(4001, query) + ")")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.app().startActivity(intent);
        // The 1500 ms wait lets the page request finish before top() is read and cast.
        host.settle(1500);
        return (StyleActivity) host.top();
    }

    static StyleLayout layout(StyleActivity activity) {
        return (StyleLayout) activity.findViewById(com.lorvotor.trial.R.id.styleLayout);
    }

    /** Every row of the list, built by its adapter as the list would build it. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh view for each position,
            // off-screen rows included.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The form views under a view, in order. */
    static List<FormView> formViews(View root) {
        List<FormView> found = new ArrayList<FormView>();
        collect(root, found);
        return found;
    }

    /**
     * Pre-order walk: a FormView is added before its descendants, so a nested FormView follows its
     * parent.
     */
    private static void collect(View v, List<FormView> found) {
        if (v instanceof FormView) {
            found.add((FormView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), found);
            }
        }
    }
}
