// Stand-in for com.mojang.serialization.DataResult (DataFixerUpper): a value, or an error with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(String message, R partial) {
        return new DataResult<>(partial, message);
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return Optional.ofNullable(value);
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        if (value == null) {
            return new DataResult<>(null, error);
        }
        DataResult<U> next = function.apply(value);
        String message = error == null ? next.error : next.error == null ? error : error + "; " + next.error;
        return new DataResult<>(next.value, message);
    }
}
