package com.solvotro.common.webbrower;

/**
 * 页面通过 js 调用的命令，名字即命令
 */
public enum JSFunctionEnum {
    jsShareNet, // 分享
    zntLogOut, // 退出登录
    payCallBankABC, // 农行支付，回到应用后回调结果
    takePhoto, // 拍照
    backPress, // 由页面处理下一次返回键
    closeWeb, // 关闭页面
    setToken, // 页面登录后的 token
    checkVersion, // 检测新版本
    openRefresh, // 打开、关闭下拉刷新
    loginSuccess, // 登录成功
    loginCancel, // 取消登录
    feedbackResult, // 意见反馈结果
    loadUrl, // 主页面加载地址
    openBluetoothTest, // 耳标读取测试
    openMassifMap, // 地块地图：选择、绘制、走测、编辑地块，关闭时回调结果
    openMassifMapKf, // 地块地图（垦丰），关闭时回调结果
    openServiceTrail // 服务轨迹，关闭时回调是否已上传
}
