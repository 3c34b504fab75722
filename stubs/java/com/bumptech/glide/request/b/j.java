// Stand-in for Glide 3 (shrunk names): j is SimpleTarget, a target with a fixed size that receives the
// decoded resource in a(resource, animation) (animation is always null in this stand-in).
package com.bumptech.glide.request.b;

import com.bumptech.glide.request.a.c;

public abstract class j<Z> {

    private final int width;
    private final int height;

    public j(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract void a(Z resource, c<? super Z> glideAnimation);
}
