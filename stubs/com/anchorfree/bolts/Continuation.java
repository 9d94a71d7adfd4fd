// Stand-in for the maker's task library: the continuation that Task.onSuccess runs.
package com.anchorfree.bolts;

public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
