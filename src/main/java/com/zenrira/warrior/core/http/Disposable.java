package com.zenrira.warrior.core.http;

/**
 * 一次异步任务
 */

public interface Disposable {

    /**
     * 取消
     */
    public void dispose();
}
