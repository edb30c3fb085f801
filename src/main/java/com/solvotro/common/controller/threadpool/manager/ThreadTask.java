/*
 * Adapts a TaskRunnable, whose body may throw, to Runnable for the thread pool. setRunnable must
 * be called before run. A thrown Exception is logged and reported by a toast posted to the main
 * looper.
 */
package com.solvotro.common.controller.threadpool.manager;

import android.os.Handler;
import android.os.Looper;

import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.utils.ToastUtils;

/**
 * 线程池任务：任务可抛出异常，异常在这里捕获，并在主线程提示
 */
public class ThreadTask implements Runnable {

    public interface TaskRunnable {
        void run() throws Exception;
    }

    private TaskRunnable runnable;

    public void setRunnable(TaskRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Exception e) {
            LogUtils.log("任务执行出错，e=" + e);
            new Handler(Looper.getMainLooper()).post(() -> ToastUtils.show("操作失败，请重试"));
        }
    }
}
