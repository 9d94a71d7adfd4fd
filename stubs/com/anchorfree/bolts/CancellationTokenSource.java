// Stand-in for the maker's task library: hands on to bolts.CancellationTokenSource.
package com.anchorfree.bolts;

public class CancellationTokenSource {

    private final bolts.CancellationTokenSource source = new bolts.CancellationTokenSource();

    public CancellationToken getToken() {
        return new CancellationToken(source.getToken());
    }

    public void cancel() {
        source.cancel();
    }
}
