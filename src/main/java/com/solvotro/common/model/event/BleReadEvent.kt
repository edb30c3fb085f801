/*
 * Immutable event holding one ear-mark string, exposed through getEarMark.
 */
package com.solvotro.common.model.event

/**
 * 蓝牙阅读器读到耳标
 */
class BleReadEvent(private val earMark: String) {
    fun getEarMark(): String = earMark
}
