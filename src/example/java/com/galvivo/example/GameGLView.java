package com.galvivo.example;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The game's GL view; its render thread is the caller's, so queued events run at once. */
public class GameGLView extends GLSurfaceView {
    public GameGLView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable event) {
        event.run();
    }
}
