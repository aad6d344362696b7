package com.mivorio.dev781143.app1025426;

/**
 * Resource arrays that views read by index.
 */
final class ResourceIds {

    static final class Styleable {
        /** fittingMode, heightRatio, relativeTo, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
