// Stand-in for Glide 3 (shrunk names): c is GlideAnimation, the transition handed to a target with its
// resource. The stand-in has no animations: targets always get null.
package com.bumptech.glide.request.a;

public interface c<R> {
}
