/*
 * Renders the focus marker into PNG files with Robolectric's native graphics so real pixels are
 * drawn, once as an outline and once with a small bitmap.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.dorrobex.videorecorder.FocusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Draws the focus marker both ways into target/focus-outline.png and target/focus-bitmap.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusExample {
    @Test
    public void draw() throws Exception {
        draw(null, "target/focus-outline.png");
        // A yellow 2x2 icon with one blue corner, so the output shows how the bitmap is placed and
        // stretched.
        Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.YELLOW);
        icon.setPixel(0, 0, Color.BLUE);
        draw(icon, "target/focus-bitmap.png");
    }

    static void draw(Bitmap icon, String file) throws Exception {
        FocusView view = new FocusView(RuntimeEnvironment.getApplication());
        // As in FocusViewTest, 4 is the stroke and 80 the square's size, both in dp.
        view.initParams(4, Color.RED, 80, icon);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.WHITE);
        view.draw(new Canvas(out));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
