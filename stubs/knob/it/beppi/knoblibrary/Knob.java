package it.beppi.knoblibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the knob library, which no registry here serves: a control the user turns or
 * drags through discrete states, here a SeekBar whose progress is the state (android:max sets
 * the last state).
 */
public class Knob extends SeekBar {

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return getProgress();
    }

    public void setState(int state) {
        setProgress(state);
    }
}
