// Stand-in for the maker's task library: hands on to bolts-tasks (bolts.Task).
package com.anchorfree.bolts;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final bolts.Task<TResult> task;

    private Task(bolts.Task<TResult> task) {
        this.task = task;
    }

    public static <TResult> Task<TResult> call(Callable<TResult> callable, Executor executor) {
        return new Task<>(bolts.Task.call(callable, executor));
    }

    public static <TResult> Task<TResult> call(Callable<TResult> callable, Executor executor, CancellationToken ct) {
        return new Task<>(bolts.Task.call(callable, executor, ct.token));
    }

    public <TContinuationResult> Task<TContinuationResult> onSuccess(
            Continuation<TResult, TContinuationResult> continuation, Executor executor, CancellationToken ct) {
        return new Task<>(task.onSuccess(done -> continuation.then(this), executor, ct.token));
    }

    public TResult getResult() {
        return task.getResult();
    }

    public void waitForCompletion() throws InterruptedException {
        task.waitForCompletion();
    }
}
