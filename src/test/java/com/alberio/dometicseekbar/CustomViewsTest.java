package com.alberio.dometicseekbar;

import static com.valvifen.cfx.app.AppTestSupport.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.alberio.dometicfonts.FontCache;
import com.valvifen.cfx.app.AppTestSupport;
import com.valvifen.cfx.app.R;
import com.valvifen.cfx.app.activity.AppMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import standin.CfxBoxStandIn;

/** The custom views on the box control screen (job 16), the scale's values and the conversions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CustomViewsTest {

    @Test
    public void seekBarAndScaleFollowTheUnitAndTheTemperatureHasItsFont() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox("compartments=1", "unit=F", "actual1=39", "target1=37");
        try {
            AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
            View compartment = activity.findViewById(R.id.compartment1);
            AlberioSeekBar bar = compartment.findViewById(R.id.compartment_sb);
            ScaleView scale = compartment.findViewById(R.id.compartment_sv);
            assertTrue(runUntil(() -> bar.getMinDisplayableValue() == -8 && bar.getProgress() == 37 + 8, 10000));
            assertEquals(50 + 8, bar.getMax());
            assertEquals(-8, scale.getMin());
            assertEquals(50, scale.getMax());
            assertEquals("32;0,32,37", scale.getValues());

            box.set("unit=C");
            assertTrue(runUntil(() -> bar.getMinDisplayableValue() == -22 && scale.getMax() == 10, 10000));
            assertEquals(10 + 22, bar.getMax());
            assertEquals(-22, scale.getMin());

            TextView temperature = compartment.findViewById(R.id.temperature_tv);
            assertSame(FontCache.getFont(activity, "Gibson-Bold.otf"), temperature.getTypeface());
        } finally {
            box.close();
        }
    }

    /** The labels the scale draws, from top to bottom, each followed by its tick mark. */
    private static String drawnLabels(ScaleView scale) {
        scale.layout(0, 0, 200, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        scale.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.append(drawn.getDrawnTextEvent(i).text).append('|');
        }
        return labels.toString();
    }

    @Test
    public void scaleValuesAndTemperatureConversions() {
        ScaleView scale = new ScaleView(RuntimeEnvironment.getApplication());
        scale.setMinMaxValues(-8, 50, "32;0,32,37");
        assertEquals("37|-| |-|0|-|", drawnLabels(scale));
        scale.setValues("10,32");
        assertEquals(" |-|10|-|", drawnLabels(scale));

        assertEquals(30, Temperature.convertCelsiusToFahrenheit(-1));
        assertEquals(-17, Temperature.convertFahrenheitToCelsius(0));
        assertEquals(String.format("%.1f", 68.0), Temperature.convertTemperatureValueToString(false, 20));
        assertEquals(String.format("%.1f", 18.0), Temperature.convertTemperatureUnitToString(false, 10));
        assertEquals("-5", Temperature.convertTemperatureValueToString(true, -5));

        assertEquals(69, com.alberio.dometicui.Temperature.convertCelsiusToFahrenheit(21));
        assertEquals(21, com.alberio.dometicui.Temperature.convertFahrenheitToCelsius(70));
        assertEquals(String.format("%.1f", 3.6), com.alberio.dometicui.Temperature.convertTemperatureUnitToString(false, 2));
    }
}
