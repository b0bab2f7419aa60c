/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no package registry serves.
 * It fronts the game engine (libmain and the librexruntime libraries), which is not rebuilt here:
 * onCreate builds the layout with the surface view and logs the libraries it would load and the
 * arguments it would pass to the engine's main(), without loading them. It holds only the
 * members that GameActivity uses.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static ViewGroup mLayout;
    protected static SurfaceView mSurface;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] {"main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        Log.i("SDL", "libraries to load: " + String.join(", ", getLibraries()));
        Log.i("SDL", "main() arguments: " + String.join(" ", getArguments()));
    }
}
