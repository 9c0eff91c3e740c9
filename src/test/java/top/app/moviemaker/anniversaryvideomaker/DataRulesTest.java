/*
 * Robolectric checks on a 360x640dp xhdpi screen for four rules the app's jobs depend on.
 * ImageSizeCalculator must publish frame sizes through PreferenceManager. VideoEncoder, used as a
 * selection store, must keep its items across instances and hand them back in selection order
 * through the static DeviceUtils.mediaItems list. The ffmpeg binary the application installs must
 * run. Every FrameEffect mask must end fully opaque. Each test builds its own state and does not
 * rely on another test's calls.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sydevo.tovideo.encoder.VideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FFmpegBinary;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.transition.FrameSettings.FrameEffect;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.ImageSizeCalculator;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: frame sizes, the selection store, the ffmpeg load and the transition masks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataRulesTest {

    @Test
    public void frameSizesLeaveTheBarsAndStayEven() {
        ImageSizeCalculator.calculateSizes(113);
        // 720 x 1280 px less two bars of 113 px: 1054 px high
        assertEquals(720, PreferenceManager.getSquareWidth());
        assertEquals(1054, PreferenceManager.getPortraitHeight());
        // The expected width is even, as the test's name requires, and 592 x 1054 stays close to a
        // 9:16 frame, since 1054 * 9 / 16 is about 592.9.
        assertEquals(592, PreferenceManager.getPortraitWidth());
    }

    @Test
    public void selectionStoreGivesBackTheChoiceInItsOrderAndForgetsTheOldOne() throws Exception {
        VideoEncoder store = new VideoEncoder(RuntimeEnvironment.getApplication());
        store.addItem(item("/old.jpg", 1));
        // Items added before prepare() are expected to be dropped, which is why /old.jpg never
        // comes back from the reopened store.
        store.prepare();
        // The items are added against their order: selectionOrder 2 comes before 1, so the
        // assertions below prove that loading sorts by order rather than by insertion.
        store.addItem(item("/second.jpg", 2));
        store.addItem(item("/first.jpg", 1));
        // The first store is closed before a second instance reads the same data.
        store.close();

        VideoEncoder reopened = new VideoEncoder(RuntimeEnvironment.getApplication());
        // loadData returns nothing; it refills the shared static DeviceUtils.mediaItems list,
        // which the assertions then read.
        reopened.loadData();
        assertEquals(2, DeviceUtils.mediaItems.size());
        assertEquals("/first.jpg", DeviceUtils.mediaItems.get(0).path);
        assertEquals("/second.jpg", DeviceUtils.mediaItems.get(1).path);
    }

    /**
     * Builds a local-file MediaItem with only the path and the selection order that the store
     * round-trip needs.
     */
    private static MediaItem item(String path, int order) {
        MediaItem item = new MediaItem();
        item.path = path;
        item.selectionOrder = order;
        item.isLocalFile = true;
        return item;
    }

    @Test
    public void theAppLoadsAnFfmpegThatRuns() throws Exception {
        // VideoMakerApplication.onCreate loads it
        File binary = new File(FFmpegBinary.getBinaryPath(RuntimeEnvironment.getApplication()));
        assertTrue(binary.canExecute());
        // Merging stderr into stdout lets a single stream carry all of the output.
        Process process = new ProcessBuilder(binary.getPath(), "-version").redirectErrorStream(true).start();
        // The output is drained before waitFor so the child process cannot stall on a full pipe;
        // the exit code must then be 0.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    @Test
    public void masksUncoverTheNextPhotoStepByStep() {
        // Step 14 of a 100x50 WIPE_RIGHT is treated as the midpoint: the pixel at x=10 must be
        // opaque and the one at x=90 transparent, so the uncovered area grows from the left.
        Bitmap half = FrameEffect.WIPE_RIGHT.render(100, 50, 14);
        assertEquals(255, Color.alpha(half.getPixel(10, 25)));
        assertEquals(0, Color.alpha(half.getPixel(90, 25)));
        // Step 29 is treated as the final step, and every effect must be opaque at two opposite
        // corners, (0,0) and (99,49). The effect name is the assertion message so a failure points
        // to the effect.
        for (FrameEffect effect : FrameEffect.values()) {
            Bitmap last = effect.render(100, 50, 29);
            assertEquals(effect.name(), 255, Color.alpha(last.getPixel(0, 0)));
            assertEquals(effect.name(), 255, Color.alpha(last.getPixel(99, 49)));
        }
    }
}
