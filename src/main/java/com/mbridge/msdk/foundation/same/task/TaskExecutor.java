/*
 * Runs Task2 jobs on a thread pool and tracks each by taskId so they can all be cancelled
 * together. execute first registers the task, replacing its listener with a wrapper, then submits
 * it. The wrapper drops the task from the map on CANCEL or FINISH. On RUNNING it cancels
 * everything if the context has been collected, then forwards the state to the caller's listener.
 * The map is guarded by this object's monitor.
 */
package com.mbridge.msdk.foundation.same.task;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务执行类
 */
public final class TaskExecutor {
    ThreadPoolExecutor executor;

    HashMap<Long, Task2> tasks;

    /**
     * Weak, so the executor never keeps the context alive; its loss is detected when a task
     * reports RUNNING.
     */
    WeakReference<Context> contextRef;

    public TaskExecutor(Context context,int num) {
        if(0 == num){
            // Because the deque has no capacity bound, extra tasks wait in the queue rather than
            // start threads beyond the core count. Example: num 3 gives core 3, maximum 7.
            executor = new ThreadPoolExecutor(1, 5, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        }else{
            executor = new ThreadPoolExecutor(num, num*2+1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        }
        // 允许闲置线程池销毁
        executor.allowCoreThreadTimeOut(true);

        tasks = new HashMap<Long, Task2>();
        contextRef = new WeakReference<Context>(context);
    }

    public TaskExecutor(Context context) {
        // With a SynchronousQueue and no thread cap, each submission goes to an idle thread or
        // starts a new one rather than waiting.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        // 允许闲置线程池销毁
        executor.allowCoreThreadTimeOut(true);
        tasks = new HashMap<Long, Task2>();
        contextRef = new WeakReference<Context>(context);
    }

    private synchronized void registerTask(Task2 task, Task2.TaskListener listener) {
        // A task with an already-tracked taskId replaces the earlier entry.
        tasks.put(task.taskId, task);
        // Overwrites any listener already set on the task; the caller's listener is reached only
        // through this wrapper.
        task.listener = new Task2.TaskListener() {
            @Override
            public void onStateChanged(Task2.TaskState state) {
                if (state == Task2.TaskState.CANCEL) {
                    synchronized (TaskExecutor.this) {
                        tasks.remove(task.taskId);
                    }
                } else if (state == Task2.TaskState.FINISH) {
                    synchronized (TaskExecutor.this) {
                        tasks.remove(task.taskId);
                    }
                } else if (state == Task2.TaskState.RUNNING) {
                    Context context = contextRef.get();
                    if (context == null) {
                        // 如果上下文销毁，取消所有任务
                        cancelAll();
                    }
                }
                //当listener不为null的时候才调用
                if (listener != null){
                    listener.onStateChanged(state);
                }
            }
        };
    }

    public final void cancelAll() {
        synchronized (this) {
           try {
               for (Map.Entry<Long, Task2> entry : tasks.entrySet()) {
                   entry.getValue().cancel();
               }
               tasks.clear();
           }catch (Exception e){}
        }
    }

    public final void execute(Task2 task) {
        // Registration comes first so the task is tracked and its listener is set before the pool
        // can run it.
        registerTask(task, null);
        executor.execute(task);
    }

    public final void execute(Task2 task, Task2.TaskListener listener) {
        registerTask(task, listener);
        executor.execute(task);
    }
}
