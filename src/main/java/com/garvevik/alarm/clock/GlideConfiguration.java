/*
 * A Glide module: applyOptions adjusts the builder before Glide is created, and registerComponents
 * adds nothing, so loaders and decoders stay Glide's defaults. ARGB_8888 takes four bytes per
 * pixel.
 */
package com.garvevik.alarm.clock;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Makes Glide prefer ARGB_8888 when decoding images
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
