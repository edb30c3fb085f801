/*
 * Tests the ear-tag test screen as the main web screen opens it for the page's openBluetoothTest
 * command. The reader is driven through CommonApplication.appBle's host methods, which report the
 * device as found, notify bytes from it or disconnect it. setUp builds a fresh main screen for
 * each test and tearDown destroys it.
 */
package com.solvotro.common.ui.activity.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.solvotro.common.CommonApplication;
import com.solvotro.common.R;
import com.solvotro.common.component.ble.BleController;
import com.solvotro.common.ui.activity.web.MainWebActivity;
import com.solvotro.common.ui.activity.web.WebScreenTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScreensTest {

    /**
     * The one simulated reader that every test connects to and reads from.
     */
    private final BleDevice reader = new BleDevice("C4:7F:51:00:12:34", "EarTagReader");
    private ActivityController<MainWebActivity> main;

    @Before
    public void setUp() {
        main = WebScreenTest.main();
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    /** The page on the main screen opens the ear-tag test screen. */
    private ActivityController<BluetoothTestActivity> open() {
        // The screen is built from the intent the main screen started for openBluetoothTest with m
        // "1" and no data.
        return Robolectric.buildActivity(BluetoothTestActivity.class, WebScreenTest.started(main.get(), "openBluetoothTest", "1", null)).setup();
    }

    private void read(String data, long afterMs) throws InterruptedException {
        // Robolectric's clock does not move the wall clock, so the gap has to pass in real time.
        Thread.sleep(afterMs); // the screen's throttle reads the wall clock
        // Bytes are sent as ASCII, and each code ends in CR LF like a reader line.
        CommonApplication.appBle.hostNotify(reader, data.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void readerCodesAreListedThrottledAndLogged() throws InterruptedException {
        ActivityController<BluetoothTestActivity> controller = open();
        BluetoothTestActivity activity = controller.get();
        CommonApplication.appBle.hostFound(reader);
        BleController.connect(reader);

        // Wall-clock gaps: the first code arrives at 0, the second 400 ms later, and the third 400
        // + 700 = 1100 ms after the first kept one.
        read("156000111111111\r\n", 0);
        read("156000222222222\r\n", 400);   // within 1000 ms of the kept one: dropped
        read("156000333333333\r\n", 700);   // 1100 ms after the kept one: shown

        LinearLayout info = activity.findViewById(R.id.ll_info);
        // Newest first: row 0 is the third code and row 1 the first, while the second code made no
        // row.
        assertEquals(2, info.getChildCount());
        assertTrue(((TextView) info.getChildAt(0)).getText().toString().endsWith("扫描到耳标：156000333333333"));
        assertTrue(((TextView) info.getChildAt(1)).getText().toString().endsWith("扫描到耳标：156000111111111"));
        // The tips text is hidden once codes are listed.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tips).getVisibility());
        controller.destroy();

        // every code the reader sent is in the local log, the dropped one too
        BluetoothLogActivity log = Robolectric.buildActivity(BluetoothLogActivity.class).setup().get();
        // The log screen is built with no intent after the test screen is gone, so its text comes
        // only from the stored log.
        String text = ((TextView) log.findViewById(R.id.tvLog)).getText().toString();
        assertTrue(text.contains("156000111111111") && text.contains("156000222222222") && text.contains("156000333333333"));
    }

    @Test
    public void disconnectShowsDialogWhoseConfirmClosesTheScreen() {
        BluetoothTestActivity activity = open().get();
        BleController.connect(reader);
        CommonApplication.appBle.hostDisconnect(reader);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is not cancelable, so only a button closes it, and the positive button also
        // finishes the test screen.
        assertTrue(!shadowOf(dialog).isCancelable());
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
