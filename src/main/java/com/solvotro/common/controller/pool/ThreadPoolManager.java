/*
 * Runs ThreadTask instances on one shared cached thread pool, which creates threads as needed and
 * reuses idle ones. execute returns at once without waiting for the task.
 */
package com.solvotro.common.controller.pool;

import com.solvotro.common.controller.threadpool.manager.ThreadTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(ThreadTask task) {
        executor.execute(task);
    }
}
