/*
 * Robolectric test that starts the app on a 360 x 640 dp xhdpi screen and draws the home window's
 * whole view tree into a bitmap saved as a PNG. It then prints every visible, non-empty text found
 * by a depth-first walk of that tree.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;

/** The start (README): runs the app as the device does, writes target/home.png and prints the screen's words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity home = Device.start();
        View root = home.getWindow().getDecorView();
        // At xhdpi's two pixels per dp the configured screen is 720 x 1280 px; the decor view's
        // laid-out size sets the bitmap size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A relative path, resolved against the test's working directory. The target folder must
        // already exist, or FileOutputStream throws.
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen (" + file.getAbsolutePath() + "):");
        print(root);
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so nothing hidden
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are printed too, because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
