/*
 * Builds its layout in code rather than from XML. A 400 by 160 pixel button is centred
 * horizontally and sits 200 pixels above the bottom edge of a FrameLayout that fills the window.
 */
package com.galvivo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

/** The example game's own screen: one "Play" button that prints when clicked. */
public class GameActivity extends Activity {
    public Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        play = new Button(this);
        play.setText("Play");
        play.setOnClickListener(v -> System.out.println("game: Play clicked"));
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(400, 160, android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);
        at.bottomMargin = 200;
        root.addView(play, at);
        setContentView(root);
    }
}
