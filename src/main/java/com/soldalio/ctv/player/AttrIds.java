/*
 * Groups attribute ID arrays with index constants, one set per styleable name. Each int[] holds
 * the attribute IDs, and each constant named after that array is a zero-based position in it. For
 * example, AdsAttrs_adUnitId = 2 selects the third entry of AdsAttrs.
 */
package com.soldalio.ctv.player;

public final class AttrIds
{
    public static final class Styleable
    {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = { 2130771968, 2130771969, 2130771970 };
        public static final int LoadingImageView_circleCrop = 2;
        /**
         * These indexes run opposite to their declaration order: imageAspectRatioAdjust is 0 and
         * circleCrop is 2. Any change to the array must keep each constant pointing at its own
         * entry.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = { 2130771971, 2130771972, 2130771973 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = { 2130771974, 2130771975, 2130771976 };
        /**
         * Indexes here are also out of declaration order: normal_height 0 is the first entry and
         * remove_mode 4 the fifth of the five-element array.
         */
        public static final int TouchListView_dragndrop_background = 3;
        public static final int TouchListView_expanded_height = 1;
        public static final int TouchListView_grabber = 2;
        public static final int TouchListView_normal_height = 0;
        public static final int TouchListView_remove_mode = 4;
        public static final int[] TouchListView = { 2130771977, 2130771978, 2130771979, 2130771980, 2130771981 };
    }
}
