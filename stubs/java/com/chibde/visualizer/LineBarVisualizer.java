/*
 * Stand-in for com.chibde:audiovisualizer, which no registry here serves: a view that attaches an
 * android.media.audiofx.Visualizer to an audio session and draws the waveform that it captures as
 * bars. Nothing is drawn before data comes.
 */
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class LineBarVisualizer extends View {
    private final Paint paint = new Paint();
    private int density = 50;
    private byte[] waveform;
    private Visualizer visualizer;

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** How many bars are drawn across the view. */
    public void setDensity(int density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveform = bytes;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length == 0) return;
        float barWidth = (float) getWidth() / density;
        paint.setStrokeWidth(barWidth * 0.6f);
        for (int i = 0; i < density; i++) {
            // 8-bit unsigned samples: 128 is silence
            int sample = (waveform[i * waveform.length / density] & 0xff) - 128;
            float barHeight = Math.abs(sample) * getHeight() / 128f;
            float x = (i + 0.5f) * barWidth;
            canvas.drawLine(x, (getHeight() - barHeight) / 2, x, (getHeight() + barHeight) / 2, paint);
        }
    }
}
