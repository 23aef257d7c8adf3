package jy.DangMaLa.eventbus;

/**
 * 描述:指定线程模式，Object将被调用
 * 1、PostThread 调用发生在事件Post的同一个线程 -(同步)
 * 2、MainThread 调用发生在UI线程(Android主线程) -(同步)
 * 3、BackgroundThread 调用发生在一个后台线程(尽量快，但不管是否阻塞主线程 ) -(异步)
 * 4、Async 事件传递不使用同一个子线程;如果多个事件同时触发，则线程会并发执行 -(异步)
 */
public enum ThreadMode {
    /**
     * The two synchronous modes come first, then the two asynchronous ones.
     */
    PostThread,
    MainThread,
    BackgroundThread,
    Async
}
