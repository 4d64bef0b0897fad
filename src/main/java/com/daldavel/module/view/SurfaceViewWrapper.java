package com.daldavel.module.view;

import android.opengl.GLSurfaceView;

/** The game's GL view; results for the game's native code run on its render thread. */
public class SurfaceViewWrapper {
    private final GLSurfaceView view;

    public SurfaceViewWrapper(GLSurfaceView view) {
        this.view = view;
    }

    public void queueEvent(Runnable event) {
        view.queueEvent(event);
    }
}
