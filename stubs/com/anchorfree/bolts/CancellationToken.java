// Stand-in for the maker's task library: hands on to bolts.CancellationToken.
package com.anchorfree.bolts;

public class CancellationToken {

    final bolts.CancellationToken token;

    CancellationToken(bolts.CancellationToken token) {
        this.token = token;
    }

    public boolean isCancellationRequested() {
        return token.isCancellationRequested();
    }
}
