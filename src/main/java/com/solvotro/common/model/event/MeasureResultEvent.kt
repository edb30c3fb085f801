/*
 * Result of a map measurement. The boundary, area and perimeter strings are fixed at construction
 * and are empty by default. The id, mode, screenshot, close flag and address parts are set
 * afterwards.
 */
package com.solvotro.common.model.event

/**
 * 地图测量结果：边界点 "经度,纬度;..."、面积（亩）、周长（米），以及地块 id、地址、截图地址
 */
class MeasureResultEvent(val lineInfo: String = "", val area: String = "", val perimeter: String = "") :
    BaseMeasureResultEvent() {
    var id: String? = null
    /** 1 地图页，2 列表页 */
    var viewMode = 0
    /** 0 点选绘制，1 走测 */
    var measureType = 0
    var screenShotUrl: String? = null
    var close = false
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var township: String? = null
    var formatAddress: String? = null

    /**
     * Replaces all five address fields at once; a null argument clears that field.
     */
    fun updateAddressInfo(province: String?, city: String?, district: String?, township: String?, formatAddress: String?) {
        this.province = province
        this.city = city
        this.district = district
        this.township = township
        this.formatAddress = formatAddress
    }
}
