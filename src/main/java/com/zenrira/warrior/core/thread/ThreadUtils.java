/*
 * Runs background tasks on a shared ThreadPoolExecutor, created lazily unless setExecutor supplied
 * one, and posts work to the main thread through a Handler on the main looper. HttpExecutor uses
 * execute for network calls and runOnMain to deliver their results.
 */
package com.zenrira.warrior.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import util.Logger;

/**
 * 线程工具
 *
 */

public class ThreadUtils {
    //核心线程数
    private static final int corePoolSize;
    //最大线程数
    private static final int maxPoolSize;
    //阻塞队列
    private static final BlockingQueue<Runnable> taskQueue;
    //线程工厂
    private static final ThreadFactory threadFactory;
    //主线程handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    //线程池，可由外部传入
    private static ThreadPoolExecutor executor;

    static {
        //CPU个数
        int cpus=Runtime.getRuntime().availableProcessors();
        //一般设置为cups-1 - 4
        corePoolSize=Math.max(2,Math.min(cpus-1,4));
        //一般设置为2n+1
        maxPoolSize=2*cpus+1;
        taskQueue=new LinkedBlockingQueue<>(128);
        //生成线程
        threadFactory=new ThreadFactory() {
            private final AtomicInteger threadNumber=new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                // Threads are named BSYThread #1, #2 and so on, counted by one factory for the
                // whole process.
                return new Thread(r,"BSYThread #"+threadNumber.getAndIncrement());
            }
        };
    }

    /**
     * 创建线程池对象
     */
    private static synchronized void createExecutor() {
        // Checked again under the lock so two threads racing through execute build only one pool.
        if (executor==null) {
            // With 8 CPUs the pool keeps up to 4 core threads (max of 2 and min of 7 and 4) and
            // grows to 17; with 2 CPUs it is 2 and 5. Threads beyond the core start only once the
            // 128-slot queue is full.
            ThreadPoolExecutor tmpExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, taskQueue, threadFactory);
            //当超过30s时，停止核心线程
            tmpExecutor.allowCoreThreadTimeOut(true);
            executor=tmpExecutor;
        }
    }

    /**
     * 执行线程任务
     */

    public static void execute(Runnable runnable) {
        // A freshly created pool skips the shutdown and capacity checks.
        if (executor==null) {
            createExecutor();
        }else{
            if (executor.isShutdown()){
                Logger.warn("ThreadUtils","线程池已经关闭,添加任务失败");
                return;
            }
            // 128 matches the default queue capacity; at that size, once the pool has grown to its
            // maximum, the task is dropped with only a warning.
            if (executor.getQueue().size()==128 && executor.getPoolSize()>=executor.getMaximumPoolSize()){
                Logger.warn("ThreadUtils","线程池爆满警告，请查看是否开启了过多的耗时线程");
                return;
            }
        }
        executor.execute(runnable);
    }

    /**
     * 传入自定义线程池
     */
    public static void setExecutor(ThreadPoolExecutor newExecutor) {
        // Passing null drops the current pool reference, so the next execute builds the default
        // pool.
        executor = newExecutor;
    }


    /**
     * 主线程执行
     */
    public static void runOnMain(Runnable runnable) {
        // The runnable is queued to the main looper and runs later, even when called from the main
        // thread.
        mainHandler.post(runnable);
    }
}
