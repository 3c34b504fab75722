// Stand-in for AndroidSwipeLayout (com.daimajia.swipe), shrunk names: b_2 is the simple swipe listener
// with an empty default; b(SwipeLayout) = onOpen, called when a SwipeLayout opens.
package com.daimajia.swipe;

/**
 * Only onOpen exists here; the library's listener also has onStartOpen, onStartClose, onClose,
 * onUpdate and onHandRelease.
 */
public class b_2 {

    public void b(SwipeLayout layout) {
    }
}
