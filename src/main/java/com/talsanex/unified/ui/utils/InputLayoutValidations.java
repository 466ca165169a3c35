/*
 * Adds text-input-layout shortcuts to Validations: each and() call checks a layout's current text,
 * and any failure highlights that layout. validateThat starts such a chain.
 */
package com.talsanex.unified.ui.utils;

import io.reactivex.functions.Function;

public class InputLayoutValidations extends Validations {

    @SafeVarargs
    public static InputLayoutValidations validateThat(ErrorHandlingTextInputLayout inputLayout, Function<String, Boolean>... validations) {
        return new InputLayoutValidations().and(inputLayout, validations);
    }

    @SafeVarargs
    public final InputLayoutValidations and(ErrorHandlingTextInputLayout inputLayout, Function<String, Boolean>... validations) {
        // The cast holds because and returns this, which was created as InputLayoutValidations.
        return (InputLayoutValidations) and(isValid -> inputLayout.highlightAsInvalidIfNot(isValid), () -> inputLayout.getText(), validations);
    }
}
