// Stand-in for Glide 3: DiskCacheStrategy. The stand-in keeps no disk cache, so the value is accepted
// and has no effect.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    /**
     * Only ALL exists here; Glide 3 also has NONE, SOURCE and RESULT.
     */
    ALL
}
