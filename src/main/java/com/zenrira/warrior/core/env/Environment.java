package com.zenrira.warrior.core.env;

/**
 * Deployment targets: development, test, pre-production and production.
 */
public enum Environment {
    /** 开发环境 */
    DEV,

    /** 测试环境 */
    TEST,

    /** 预生产 */
    PRE,

    /** 生产环境 */
    ONLINE
}
