/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images, keeping full
 * colour and alpha at a higher memory cost. It registers no extra components.
 */
package com.mivorio.dev535138.app541766;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
