package com.torvirex.tools.unity;

import android.content.Context;

import me.selrorel.unityplugin.EncodeAndMux;

/**
 * Makes <path>/video.mp4 from the captured frames as EncodeAndMux does, without sharing it.
 */
public class EncodeOnly extends EncodeAndMux {
    public EncodeOnly(String path, Context context) {
        super(path, context);
    }

    /**
     * Left empty: the video is written but not shared.
     */
    @Override
    protected void onPostExecute(Boolean written) {
    }
}
