// Stand-in for the image library's transition of a loaded resource into its target (none here).
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
