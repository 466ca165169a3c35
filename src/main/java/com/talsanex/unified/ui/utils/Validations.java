/*
 * Collects validation steps into one cold Observable and runs them together when validate is
 * called. Each and() call appends a step that reads text from a provider, applies every check to
 * it and passes the combined result to a consumer, such as a field highlighter. validate runs all
 * steps in order and returns true only if none failed, and also true when no step was added.
 */
package com.talsanex.unified.ui.utils;

import android.util.Patterns;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class Validations {

    @FunctionalInterface
    interface TextProvider {
        String getText();
    }

    static final Function<String, Boolean> NOT_NULL = str -> str != null;

    /**
     * Expects a non-null string; chain NOT_NULL first when null is possible.
     */
    public static final Function<String, Boolean> NOT_EMPTY = str -> !str.isEmpty();

    public static final Function<String, Boolean> VALID_EMAIL = str -> Patterns.EMAIL_ADDRESS.matcher(str).matches();

    private Observable<Boolean> validationsObservable = Observable.empty();

    Validations() {
    }

    @SafeVarargs
    private static Observable<Boolean> validateText(TextProvider textProvider, Function<String, Boolean>... validations) {
        return Observable
                .fromArray(validations)
                .all(validation -> validation.apply(textProvider.getText()))
                .toObservable();
    }

    @SafeVarargs
    final Validations and(Consumer<Boolean> consumer, TextProvider textProvider, Function<String, Boolean>... validations) {
        // Steps run in the order they were added, and every consumer gets its own step's result,
        // so every field is highlighted even after an earlier one fails.
        validationsObservable = validationsObservable.concatWith(validateText(textProvider, validations).doOnNext(consumer));
        return this;
    }

    public boolean validate() {
        // Each call subscribes again, so texts are read and consumers run afresh at validation
        // time, not when and() was called.
        return !validationsObservable.toList().blockingGet().contains(false);
    }
}
