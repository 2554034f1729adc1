/*
 * A Glide module that only changes one builder option, so bitmaps are decoded as 32-bit ARGB_8888
 * rather than in Glide's default format.
 */
package com.torvira.song.boruto;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Custom config for Glide
 */
public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered here, so Glide keeps its default loaders.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
