package com.solvotro.common.ui.activity.map;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOperateActivityTest extends MassifScreenTest {

    @Override
    protected Class<? extends Activity> screen() {
        return MapOperateActivity.class;
    }
}
