/*
 * Checks the focus marker's pixels at xhdpi, where one dp is two pixels, using native graphics:
 * the outline case draws a red square edge around a white inside, and the icon case fills the
 * square with the icon.
 */
package com.dorrobex.videorecorder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class FocusViewTest {
    private Bitmap draw(Bitmap icon) {
        FocusView view = new FocusView(RuntimeEnvironment.getApplication());
        // Stroke 2 dp, red, size 30 dp; the view is drawn without layout, so the square starts at
        // the canvas origin.
        view.initParams(2, Color.RED, 30, icon);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.WHITE);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void drawsASquareOfMaxSizeDp() {
        // xhdpi: 30 dp is 60 px, the 2 dp stroke 4 px.
        Bitmap outline = draw(null);
        assertEquals(Color.RED, outline.getPixel(0, 30));
        // The right edge sits at 60 px and the stroke ends before 63.
        assertEquals(Color.RED, outline.getPixel(60, 30));
        assertEquals(Color.WHITE, outline.getPixel(30, 30));
        assertEquals(Color.WHITE, outline.getPixel(63, 30));

        Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        Bitmap filled = draw(icon);
        // A 1x1 blue icon is stretched over the whole 60 px square, up to pixel 59.
        assertEquals(Color.BLUE, filled.getPixel(30, 30));
        assertEquals(Color.BLUE, filled.getPixel(59, 59));
        // Pixel 61 stays white when an icon is drawn.
        assertEquals(Color.WHITE, filled.getPixel(61, 30));
    }
}
