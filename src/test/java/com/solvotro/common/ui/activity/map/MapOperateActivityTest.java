/*
 * Runs the shared massif-screen checks of MassifScreenTest against MapOperateActivity opened for
 * the page's openMassifMap command, and adds one test of the add dialog. The test checks that
 * walking shows only the start button until it is pressed and that drawing shows undo and builds a
 * line from taps. It also checks that cancelling from either mode returns to the list with no
 * drawn line and leaves nothing to undo in the next shape.
 */
package com.solvotro.common.ui.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solvotro.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOperateActivityTest extends MassifScreenTest {

    @Override
    protected Class<? extends Activity> screen() {
        return MapOperateActivity.class;
    }

    @Override
    protected String command() {
        return "openMassifMap";
    }

    @Test
    public void modeDialogOpensWalkOrDrawAndCancelGoesBackToTheList() {
        launch(mode(2));
        click(R.id.iv_add);
        dialog().findViewById(R.id.tv_walk).performClick();
        assertTrue(shown(R.id.iv_measure_start));
        assertFalse(shown(R.id.iv_measure_cancel)); // walking starts with the start button
        click(R.id.iv_measure_start);
        assertTrue(shown(R.id.iv_measure_cancel));
        assertFalse(shown(R.id.iv_measure_revoke));
        cancelBackToTheList();

        click(R.id.iv_add);
        dialog().findViewById(R.id.tv_draw).performClick();
        assertTrue(shown(R.id.iv_measure_revoke));
        tap(A, B, C);
        // Three taps A, B and C give a line of exactly three points.
        assertEquals(3, drawnLine().getPoints().size());
        tap(D, A);
        cancelBackToTheList();
        assertTrue(drawnLine() == null);
        click(R.id.iv_add);
        dialog().findViewById(R.id.tv_draw).performClick();
        drawSquare();
        drag(at(0, -30), at(0, -50));
        undoSplitSquare(); // nothing of the cancelled shape is left to undo
    }
}
