/*
 * Immutable pair of a plot name and its area as a double, both set in the constructor.
 */
package com.solvotro.common.model.map;

/**
 * 登录后再提交的地块：名称与面积（亩）
 */
public class RequestMassifData {

    private final String name;
    private final double area;

    public RequestMassifData(String name, double area) {
        this.name = name;
        this.area = area;
    }

    public String getName() {
        return name;
    }

    public double getArea() {
        return area;
    }
}
