/*
 * Wraps android.util.Log with one tag fixed at create(): error() logs at error level, and info()
 * logs a message with its throwable at info level.
 */
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes the module's messages to android.util.Log under one tag.
 */
class Logger {

    @NonNull
    private final String tag;

    private Logger(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    void error(@NonNull String message) {
        Log.e(tag, message);
    }

    void info(@NonNull String message, @NonNull Throwable throwable) {
        Log.i(tag, message, throwable);
    }
}
