/*
 * Opens Settings from the home screen's menu, measures the photo editor's SizedFrameLayout to find
 * the frame size, then picks portrait and white. A second SettingsActivity built from the same
 * intent must show both choices checked and give a frame taller than wide and narrower than the
 * square one.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.support.v7.widget.Toolbar;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.app.moviemaker.anniversaryvideomaker.activity.SettingsActivity;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.view.SizedFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings: the choices are kept, and the orientation chosen sets the size of the frames. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The size the photo editor's canvas lays out at and the editor writes its frame at. */
    static int[] frameSize(SettingsActivity context) {
        SizedFrameLayout canvas = new SizedFrameLayout(context, null);
        // Both specs of 0 are UNSPECIFIED, so the measured size is the one the layout picks
        // itself.
        canvas.measure(0, 0);
        return new int[]{canvas.getMeasuredWidth(), canvas.getMeasuredHeight()};
    }

    @Test
    public void orientationChosenSetsTheFrameSize() {
        MainActivity home = Device.start();
        ((Toolbar) home.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = Device.open(home, SettingsActivity.class);
        int[] square = frameSize(settings);
        assertEquals(square[0], square[1]);

        ((RadioButton) settings.findViewById(R.id.radiobtnPortait)).performClick();
        ((RadioButton) settings.findViewById(R.id.radiobtnWhite)).performClick();
        // A fresh activity reads the choices back from storage, not from the clicked views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().get();

        assertTrue(((RadioButton) again.findViewById(R.id.radiobtnPortait)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radiobtnWhite)).isChecked());
        int[] portrait = frameSize(again);
        assertTrue(portrait[0] < portrait[1]);
        assertTrue(portrait[0] < square[0]);
    }
}
