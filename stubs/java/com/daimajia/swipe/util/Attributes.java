// Stand-in for AndroidSwipeLayout (com.daimajia.swipe): Attributes.Mode, how many rows of an adapter
// may be open at once; the app only uses Single (one open row at a time).
package com.daimajia.swipe.util;

public final class Attributes {

    private Attributes() {
    }

    public enum Mode {
        /**
         * Only Single is defined here; the library also has Multiple.
         */
        Single
    }
}
