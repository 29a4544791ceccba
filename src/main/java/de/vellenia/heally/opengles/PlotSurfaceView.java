/*
 * Plots sample channels as line strips with OpenGL ES 2. addSeries records specs on the caller's
 * thread, onSurfaceCreated turns them into PlotSeries objects on the GL thread, and handle passes
 * each incoming sample to every built series. onDrawFrame clears the surface and has each series
 * draw itself, so the series list is shared between the thread calling handle and the GL thread,
 * which is why it is a copy-on-write list.
 */
package de.vellenia.heally.opengles;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import de.vellenia.device.ChannelDescriptor;
import de.vellenia.protocol.parse.ValueListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlotSurfaceView extends GLSurfaceView implements ValueListener {

    private final static String TAG = PlotSurfaceView.class.getName();

    public PlotSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new SurfaceRenderer());
        // onDrawFrame then runs only when a render is requested or the surface changes, not
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public PlotSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new SurfaceRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private class SurfaceRenderer implements Renderer {
        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Alpha blending is turned on only when series can overlap; a single series is written
            // without blending.
            if ( series.size() > 1 ) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
            } else {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            for (PlotSeries series : series) {
                series.draw();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Set the background frame color
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
            // Series are rebuilt from the specs each time the surface is created, because
            // PlotSeries compiles shaders and needs a current GL context; samples buffered before
            // are dropped.
            series.clear();
            Log.d("MyRenderer", "onSurfaceCreated " + pendingSeries.size());
            for ( SeriesSpec spec : pendingSeries ) {
                series.add(new PlotSeries(spec.source, spec.seconds, spec.color));
            }
        }

    }

    private class SeriesSpec {
        ChannelDescriptor source;
        float seconds;
        int   color;
    }

    // Copy-on-write, as addSeries runs on the UI thread while onSurfaceCreated iterates on the GL
    // thread.
    private List<SeriesSpec> pendingSeries = new CopyOnWriteArrayList<SeriesSpec>();

    public void addSeries(ChannelDescriptor source, float seconds, int color) {
        SeriesSpec spec = new SeriesSpec();
        spec.source = source;
        spec.seconds = seconds;
        spec.color = color;
        // A spec added after the surface exists takes effect only at the next onSurfaceCreated.
        pendingSeries.add(spec);
    }

    private List<PlotSeries> series = new CopyOnWriteArrayList<PlotSeries>();

    @Override
    public void handle(byte channel, int data) {
        // Each series ignores other channels, so several series on one channel all receive the
        // sample.
        for (PlotSeries series : series) {
            series.handle(channel, data);
        }
    }
}
