// Stand-in for the maker's toolkit: hands on to java.util.Objects.
package com.anchorfree.toolkit.utils;

public final class ObjectHelper {

    public static <T> T requireNonNull(T value) {
        return java.util.Objects.requireNonNull(value);
    }
}
