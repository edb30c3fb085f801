/*
 * Runs the shared MassifScreenTest checks against MapOperateKfActivity for openMassifMapKf and
 * adds a test of the draw and walk icons and the tutorial videos. The stub server's two dictionary
 * items give the video URLs: the first plays only on the first entry into mode 0, and the second
 * plays from tv_video while walking. The test also checks that a new shape leaves nothing of the
 * last one to undo, that drawing drops a walk in progress, and that mode 2 shows the icons only
 * after iv_add.
 */
package com.solvotro.common.ui.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.solvotro.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOperateKfActivityTest extends MassifScreenTest {

    @Override
    protected Class<? extends Activity> screen() {
        return MapOperateKfActivity.class;
    }

    /**
     * Asserts that the latest dialog is a showing VideoDialog and returns the path set on the
     * VideoView that is the first child of its content view.
     */
    private String playing() {
        assertTrue(dialog() instanceof VideoDialog && dialog().isShowing());
        VideoView video = (VideoView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(video).getVideoPath();
    }

    @Override
    protected String command() {
        return "openMassifMapKf";
    }

    @Test
    public void drawAndWalkIconsSwitchModesAndTheTutorialPlaysOncePerMode() {
        server.map.dictItems.put("RAODISHIPIN", "http://localhost:18080/video/1.mp4");
        server.map.dictItems.put("HUIZHISHIPIN", "http://localhost:18080/video/2.mp4");
        launch(mode(0));
        // The URL arrives from the server, so the dialog appears only after the main looper has
        // run the reply.
        waitFor(() -> dialog() instanceof VideoDialog);
        assertEquals("http://localhost:18080/video/1.mp4", playing());
        dialog().dismiss();

        launch(mode(0)); // shown once per mode
        long start = System.currentTimeMillis();
        // Waits one real second, the time in which a second video would have had to appear, then
        // checks that no dialog shows.
        waitFor(() -> System.currentTimeMillis() - start > 1000);
        assertFalse(dialog().isShowing());

        click(R.id.ivWalk);
        assertFalse(shown(R.id.iv_measure_revoke));
        assertFalse(shown(R.id.iv_measure_cancel));
        assertTrue(shown(R.id.iv_measure_start));
        click(R.id.tv_video);
        assertEquals("http://localhost:18080/video/2.mp4", playing());
        dialog().dismiss();
        click(R.id.ivDraw);
        assertTrue(shown(R.id.iv_measure_revoke));
        tap(A, B, C);
        assertEquals(3, drawnLine().getPoints().size());
        tap(D, A);
        click(R.id.ivDraw); // a fresh shape: nothing of the last one is left to undo
        drawSquare();
        drag(at(0, -30), at(0, -50));
        undoSplitSquare();

        launch(mode(1)); // a walk in progress is dropped for drawing
        // Two fixes at A and B start a walk; after the draw icon, three taps still give only three
        // points.
        fix(A, 1.5f, 8);
        fix(B, 1.5f, 8);
        click(R.id.ivDraw);
        tap(A, B, C);
        assertEquals(3, drawnLine().getPoints().size());

        launch(mode(2));
        assertFalse(shown(R.id.ivDraw));
        click(R.id.iv_add);
        assertTrue(shown(R.id.ivDraw) && shown(R.id.ivWalk) && shown(R.id.tv_video));
        cancelBackToTheList();
        assertFalse(shown(R.id.ivDraw));
    }
}
