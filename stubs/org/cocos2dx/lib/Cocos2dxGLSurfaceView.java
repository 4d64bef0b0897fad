/*
 * Stand-in for Cocos2d-x (an engine that is not served): only the members this SDK and the example
 * game use. Its views print what they are asked to do.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /** The render thread is the caller's: events run at once. */
    @Override
    public void queueEvent(Runnable event) {
        event.run();
    }
}
