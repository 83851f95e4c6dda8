/*
 * Exercises the custom seek bar, scale, tail and text drawables, in this package and in their
 * com.alberio.dometicui copies, under Robolectric. Most tests draw a view or drawable into a
 * bitmap canvas. They then read what ShadowCanvas recorded, which the class-wide legacy graphics
 * mode provides. The first test starts a box with AppTestSupport.startBox, drives AppMainActivity
 * against it and closes the box in finally.
 */
package com.alberio.dometicseekbar;

import static com.valvifen.cfx.app.AppTestSupport.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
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

/**
 * The custom views on the box control screen, their older copies in dometicui, the scale's
 * values and the conversions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CustomViewsTest {

    @Test
    public void seekBarAndScaleFollowTheUnitAndTheTemperatureHasItsFont() throws Exception {
        // One compartment in Fahrenheit, with actual 39 and target 37.
        CfxBoxStandIn box = AppTestSupport.startBox("compartments=1", "unit=F", "actual1=39", "target1=37");
        try {
            AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
            View compartment = activity.findViewById(R.id.compartment1);
            AlberioSeekBar bar = compartment.findViewById(R.id.compartment_sb);
            ScaleView scale = compartment.findViewById(R.id.compartment_sv);
            // Progress counts from the minimum: a target of 37 with minimum -8 is progress 45, and
            // maximum 50 gives a bar max of 58. The assertion needs runUntil to report the
            // condition met before its limit.
            assertTrue(runUntil(() -> bar.getMinDisplayableValue() == -8 && bar.getProgress() == 37 + 8, 10000));
            assertEquals(50 + 8, bar.getMax());
            assertEquals(-8, scale.getMin());
            assertEquals(50, scale.getMax());
            assertEquals("32;0,32,37", scale.getValues());

            // Changing the unit on the box must reach the screen: the Celsius range is -22 to 10,
            // so the bar max becomes 32.
            box.set("unit=C");
            assertTrue(runUntil(() -> bar.getMinDisplayableValue() == -22 && scale.getMax() == 10, 10000));
            assertEquals(10 + 22, bar.getMax());
            assertEquals(-22, scale.getMin());

            TextView temperature = compartment.findViewById(R.id.temperature_tv);
            // assertSame requires the very cached Typeface instance, not just an equal font.
            assertSame(FontCache.getFont(activity, "Gibson-Bold.otf"), temperature.getTypeface());
        } finally {
            box.close();
        }
    }

    /** The labels the scale draws, from top to bottom, each followed by its tick mark. */
    private static String drawnLabels(View scale) {
        // The scale needs a size before it can place labels.
        scale.layout(0, 0, 200, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        scale.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder labels = new StringBuilder();
        // Text events are read in drawing order and joined with '|'.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.append(drawn.getDrawnTextEvent(i).text).append('|');
        }
        return labels.toString();
    }

    @Test
    public void scaleValuesAndTemperatureConversions() {
        ScaleView scale = new ScaleView(RuntimeEnvironment.getApplication());
        scale.setMinMaxValues(-8, 50, "32;0,32,37");
        // Expected labels from top to bottom: 37, a blank for 32 (the value written before ';'),
        // then 0, each followed by its "-" tick.
        assertEquals("37|-| |-|0|-|", drawnLabels(scale));
        // The expected output still has a blank label above 10 for 32, though the new list carries
        // no ';' part.
        scale.setValues("10,32");
        assertEquals(" |-|10|-|", drawnLabels(scale));

        // Both conversions drop the fraction: -1 °C is 30.2 °F, so 30, and 0 °F is -17.8 °C, so
        // -17.
        assertEquals(30, Temperature.convertCelsiusToFahrenheit(-1));
        assertEquals(-17, Temperature.convertFahrenheitToCelsius(0));
        // String.format uses the default locale, so the expected decimal separator matches the one
        // the code produces.
        assertEquals(String.format("%.1f", 68.0), Temperature.convertTemperatureValueToString(false, 20));
        // A span of 10 Celsius degrees is 18 Fahrenheit degrees; no 32 offset is added.
        assertEquals(String.format("%.1f", 18.0), Temperature.convertTemperatureUnitToString(false, 10));
        assertEquals("-5", Temperature.convertTemperatureValueToString(true, -5));

        // The older copies truncate the same way: 21 °C is 69.8 °F, so 69, and 70 °F is 21.1 °C,
        // so 21. A span of 2 becomes 3.6.
        assertEquals(69, com.alberio.dometicui.Temperature.convertCelsiusToFahrenheit(21));
        assertEquals(21, com.alberio.dometicui.Temperature.convertFahrenheitToCelsius(70));
        assertEquals(String.format("%.1f", 3.6), com.alberio.dometicui.Temperature.convertTemperatureUnitToString(false, 2));
    }

    @Test
    public void scalesDrawWithoutValuesAndReadSpacedOrEmptyLists() {
        Context app = RuntimeEnvironment.getApplication();
        ScaleView scale = new ScaleView(app);
        com.alberio.dometicui.ScaleView oldScale = new com.alberio.dometicui.ScaleView(app);
        // Neither scale draws any text before values are set.
        assertEquals("", drawnLabels(scale));
        assertEquals("", drawnLabels(oldScale));

        // Spaces after the commas must not change the result.
        scale.setMinMaxValues(-22, 10, "0;-18, 0, 3");
        oldScale.setMinMaxValues(-22, 10, "0;-18, 0, 3");
        assertEquals("3|-| |-|-18|-|", drawnLabels(scale));
        assertEquals("3|-| |-|-18|-|", drawnLabels(oldScale));
        // A marked value followed by an empty list draws nothing at all, not even the blank label.
        scale.setValues("0;");
        oldScale.setValues("0;");
        assertEquals("", drawnLabels(scale));
        assertEquals("", drawnLabels(oldScale));
    }

    /** What a drawable draws in a 48 x 200 box. */
    private static ShadowCanvas drawn(Drawable drawable) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 200, Bitmap.Config.ARGB_8888));
        // Bounds are set first, since the drawable draws inside them.
        drawable.setBounds(0, 0, 48, 200);
        drawable.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void aTouchOnAHorizontalBarLandsUnderItsThumb() {
        Context app = RuntimeEnvironment.getApplication();
        for (SeekBar bar : new SeekBar[]{new AlberioSeekBar(app), new com.alberio.dometicui.AlberioSeekBar(app)}) {
            bar.layout(0, 0, 300, 48);
            // Progress 0 is drawn at the left end, so x = 30 of 300 is 10 of 100.
            long now = SystemClock.uptimeMillis();
            // A single ACTION_DOWN, with no move or up event, must already set the progress.
            bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 24, 0));
            assertEquals(10, bar.getProgress());
            Rect thumb = bar.getThumb().getBounds();
            // The thumb's bounds must cover the touched x, so the thumb is drawn where the finger
            // is.
            assertTrue(thumb.left <= 30 && 30 <= thumb.right);
        }
    }

    @Test
    public void aBarEnabledAgainDrawsItsOwnTrackColour() {
        Context app = RuntimeEnvironment.getApplication();
        for (SeekBar bar : new SeekBar[]{new AlberioSeekBar(app), new com.alberio.dometicui.AlberioSeekBar(app)}) {
            // Red is set before a disable and re-enable with progress changes in between. The
            // first rounded rect the background draws must still use red.
            bar.setBackgroundColor(Color.RED);
            bar.setEnabled(false);
            bar.setProgress(0);
            bar.setEnabled(true);
            bar.setProgress(1);
            assertEquals(Color.RED, drawn(bar.getBackground()).getDrawnRoundRect(0).paint.getColor());
        }
    }

    @Test
    public void theThumbShowsTheValueZero() {
        AlberioSeekBar bar = new AlberioSeekBar(RuntimeEnvironment.getApplication());
        // With minimum -22, progress 22 stands for the value 0.
        bar.setMinMaxStartProgressValues(-22, 10, 0, 23);
        bar.setProgress(22);
        ShadowCanvas thumb = drawn(bar.getThumb());
        // The last text the thumb draws is its value label.
        assertEquals("0", thumb.getDrawnTextEvent(thumb.getTextHistoryCount() - 1).text);
    }

    @Test
    public void aTailFillsFromStartToProgressWhicheverEndComesFirst() {
        int[] colours = {Color.GREEN, Color.TRANSPARENT};
        // Each pair swaps start and progress, so both orders must draw a path.
        for (int[] ends : new int[][]{{0, 10}, {10, 0}}) {
            assertTrue(drawn(new TailDrawable(2, 8, colours, Color.GRAY, true, ends[0], ends[1], 36, 24, null, 14, true, 100)).hasDrawnPath());
            assertTrue(drawn(new com.alberio.dometicui.TailDrawable(2, 8, colours, Color.GRAY, true, ends[0], ends[1], 36, 24, null, 14, true, 100)).hasDrawnPath());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVerticalTextLeavesTheCanvasUnturned() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        new TextDrawable("5", 14, Color.BLACK, true).draw(canvas);
        new com.alberio.dometicui.TextDrawable("5", 14, Color.BLACK, true).draw(canvas);
        // An identity matrix after both draws means any rotation used for vertical text was
        // undone.
        assertTrue(canvas.getMatrix().isIdentity());
    }
}
