/*
 * Holds an API error response as a list of validation errors, each wrapping one error code and
 * message; getFirstError returns the first of these.
 */
package com.talsanex.unified.model;

import java.util.List;

public class ApiError {
    List<ValidationError> validationErrors;

    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }

    public DenaliErrorCodeException getFirstError() {
        // A null or empty list yields null, and so does a first entry that has no exception.
        if (validationErrors != null && validationErrors.size() > 0) {
            return validationErrors.get(0).denaliErrorCodeException;
        }
        return null;
    }

    public static class DenaliErrorCodeException {
        int errorCode;
        String message;

        public int getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }
    }

    private static class ValidationError {
        DenaliErrorCodeException denaliErrorCodeException;
    }
}
