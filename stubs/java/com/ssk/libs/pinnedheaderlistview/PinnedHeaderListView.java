// Stand-in for PinnedHeaderListView (com.ssk.libs.pinnedheaderlistview): a plain ListView with the three
// usual constructors. The rows, section headers included, come from the sectioned adapter a_2; this
// stand-in does not draw a pinned copy of the current header over the list.
package com.ssk.libs.pinnedheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
