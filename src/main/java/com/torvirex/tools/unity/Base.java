/*
 * Keeps one shared instance holding a Context, which callers set before asking it to start an
 * EncodeOnly task for a file path.
 */
package com.torvirex.tools.unity;

import android.content.Context;

public class Base {
    private static Base instance;

    public Context context;
    protected Base() {
    }

    public static Base instance() {
        if (instance == null)
            instance = new Base();
        return instance;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Returns true once the task is started, whatever the outcome of the encoding.
     */
    public boolean EncodeAndShare(String path){
        new EncodeOnly(path, context).execute();
        return true;
    }
}
