package de.vellenia.heally.opengles;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.opengl.GLSurfaceView;

import de.vellenia.device.ChannelDescriptor;
import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.MasterDevice;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class PlotSurfaceViewTest {

    @Test
    @SuppressWarnings("unchecked")
    public void valuesOfThePlottedChannelWidenTheRangeUntilTheRingWraps() throws Exception {
        MasterDevice.Section section = new MasterDevice.Section().channel('i', 0, 4, 4, 2, 2f, 50f, "PWIR");
        ChannelDescriptor pwir = new ChannelDescriptor();
        pwir.readFrom(new ByteArrayInputStream(section.channels.get(0)));
        PlotSurfaceView view = new PlotSurfaceView(Host.app());
        view.addSeries(pwir, 5f, Color.RED);
        // what the GL thread does when the surface comes up
        ((GLSurfaceView.Renderer) ReflectionHelpers.getField(view, "mRenderer")).onSurfaceCreated(null, null);
        PlotSeries series = ((List<PlotSeries>) ReflectionHelpers.getField(view, "series")).get(0);

        view.handle((byte) 'i', 102);
        view.handle((byte) 'i', 302);
        view.handle((byte) 'L', 5000);
        // (raw - bit weight 2) / scale 2
        assertEquals(50f, series.minValue, 0f);
        assertEquals(150f, series.maxValue, 0f);
        // y range plus a margin of 8 raw counts maps onto [-1, 1]
        assertEquals(2f / (100f + 8f), series.mvpMatrix[5], 1e-6f);

        // 5 s at 50 samples/s: at each 250th value the range is taken from the buffer again, so
        // once the ring has been overwritten the old extremes are gone
        for (int i = 2; i < 2 * 250; i++) {
            view.handle((byte) 'i', 202);
        }
        assertEquals(100f, series.minValue, 0f);
        assertEquals(100f, series.maxValue, 0f);
    }
}
