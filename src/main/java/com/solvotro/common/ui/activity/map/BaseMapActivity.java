/*
 * Shared base for map screens. It keeps at most one loading dialog open and offers a POST overload
 * that shows that dialog first. It also builds map pieces: a satellite tile overlay, a text label
 * bitmap for a plot name and two marker icons. The loading dialog is only opened here; the page
 * must call dismissLoading itself in its networkCallBack.
 */
package com.solvotro.common.ui.activity.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.solvotro.common.R;
import com.solvotro.common.ui.activity.BaseActivity;
import com.solvotro.common.ui.view.LoadingDialog;
import com.solvotro.common.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 地图页面基类：加载框、带加载文字的请求、卫星图层、地块名称标签和小比例尺下的地块图标
 */
public abstract class BaseMapActivity extends BaseActivity {

    /**
     * 高德卫星影像瓦片（与地图同为高德坐标）
     */
    private static final String SATELLITE_TILE_URL = "https://webst0%d.is.autonavi.com/appmaptile?style=6&x=%d&y=%d&z=%d";

    protected LoadingDialog dialogLoading;

    /**
     * 显示加载框，先关掉之前的
     */
    protected void showLoading(String message) {
        // Dismissing first keeps a single dialog. The new one is built as not cancelable, so the
        // back key does not close it.
        dismissLoading();
        dialogLoading = new LoadingDialog(mContext, message, false);
        dialogLoading.show();
    }

    protected void dismissLoading() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
    }

    /**
     * POST 请求，加载文字不为空时显示加载框（由页面在 networkCallBack 中关闭）
     */
    public void httpRequestPost(int requestCode, String loadingText, String url, JSONObject params) {
        // A null or empty text sends the request without a dialog.
        if (!TextUtils.isEmpty(loadingText)) {
            showLoading(loadingText);
        }
        httpRequestPost(requestCode, url, params);
    }

    /**
     * 卫星影像图层，盖在普通地图上
     */
    protected TileOverlayOptions createTileOverlayOptions() {
        UrlTileProvider provider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                try {
                    // The server number cycles from 1 to 4 with x + y; for example, x 3 and y 2
                    // give 5 % 4 + 1 = 2. Locale.US keeps the digits ASCII.
                    return new URL(String.format(Locale.US, SATELLITE_TILE_URL, (x + y) % 4 + 1, x, y, zoom));
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
        return new TileOverlayOptions().tileProvider(provider);
    }

    /**
     * 地块名称标签：半透明圆角底上的白字
     */
    protected Bitmap createLabelBitmap(String name) {
        String text = name == null ? "" : name;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Utils.dp2px(mContext, 12));
        paint.setColor(Color.WHITE);
        int padding = Utils.dp2px(mContext, 4);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The box is the text size plus padding on each side. With ascent -11, descent 3 and
        // padding 4 px, the height is 14 + 8 = 22.
        int width = (int) Math.ceil(paint.measureText(text)) + padding * 2;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(0x99000000);
        canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, background);
        // Ascent is negative, so padding - ascent places the baseline with the text top padding
        // below the edge: 4 + 11 = 15 in the same example.
        canvas.drawText(text, padding, padding - metrics.ascent, paint);
        return bitmap;
    }

    /**
     * 小比例尺下地块的图标
     */
    protected BitmapDescriptor getDefaultStateIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.map_pin_default);
    }

    /**
     * 小比例尺下状态为 XG 的地块的图标
     */
    protected BitmapDescriptor getXgStateIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.map_pin_xg);
    }
}
