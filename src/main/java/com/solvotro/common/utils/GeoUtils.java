package com.solvotro.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 坐标、面积计算
 */
public class GeoUtils {

    /**
     * 四舍五入保留 scale 位小数
     */
    public static double round(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
