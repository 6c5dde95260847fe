/*
 * View that only prepares two fill paints for wave layers, an upper paint and a lower, more
 * transparent one, and sets itself to fill its parent with weight 1. Its onDraw adds no drawing,
 * and the setters swap in other paints.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Solid extends View {

    // paint to draw the above wave
    private Paint aboveWavePaint = new Paint();

    // paint to draw the blow wave, alpha is lower than the above wave
    private Paint blowWavePaint = new Paint();

    // default wave color, #A3F69E
    private final int DEFAULT_ABOVE_WAVE_COLOR_GRE = 10745502;

    public final int DEFAULT_ABOVE_WAVE_ALPHA = 127;

    public final int DEFAULT_BLOW_WAVE_ALPHA = 64;

    public Solid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Weight 1 with match-parent sizes makes the view take the leftover space in a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        setLayoutParams(params);

        initializePainters();
    }

    public Solid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setAboveWavePaint(Paint aboveWavePaint) {
        this.aboveWavePaint = aboveWavePaint;
    }

    public void setBlowWavePaint(Paint blowWavePaint) {
        this.blowWavePaint = blowWavePaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    public void initializePainters() {
        aboveWavePaint.setColor(DEFAULT_ABOVE_WAVE_COLOR_GRE);
        // setAlpha after setColor overrides only the transparency, so both paints share one
        // colour: 127 alpha for the upper paint and 64 for the lower.
        aboveWavePaint.setAlpha(DEFAULT_ABOVE_WAVE_ALPHA);
        aboveWavePaint.setStyle(Paint.Style.FILL);
        aboveWavePaint.setAntiAlias(true);

        blowWavePaint.setColor(DEFAULT_ABOVE_WAVE_COLOR_GRE);
        blowWavePaint.setAlpha(DEFAULT_BLOW_WAVE_ALPHA);
        blowWavePaint.setStyle(Paint.Style.FILL);
        blowWavePaint.setAntiAlias(true);
    }
}
