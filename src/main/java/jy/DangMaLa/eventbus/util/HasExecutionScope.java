/*
 * Gives an object an execution scope that callers can read and replace.
 */
package jy.DangMaLa.eventbus.util;

/**
 * 描述:动态类注册Event调度
 */
public interface HasExecutionScope {
    Object getExecutionScope();
    void setExecutionScope(Object executionScope);
}
