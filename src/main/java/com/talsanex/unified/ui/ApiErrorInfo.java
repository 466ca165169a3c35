package com.talsanex.unified.ui;

import com.talsanex.unified.model.ApiError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * Reads the server's error code and message out of a failed call.
 */
public class ApiErrorInfo {
    /**
     * The code of a network failure: the server was not reached.
     */
    public static final int NETWORK_ERROR_CODE = -1;
    private static final int UNKNOWN_ERROR_CODE = 0;

    private static final Gson gson = new Gson();

    /**
     * Never returns null. An HTTP error gives the first error of its ApiError body, a network
     * failure gives -1, and anything else (or an unreadable body) gives 0 with no message.
     */
    public static ErrorInfo getErrorInfo(Throwable throwable) {
        if (throwable instanceof HttpException) {
            ApiError.DenaliErrorCodeException error = parseFirstError((HttpException) throwable);
            if (error != null) {
                return new ErrorInfo(error.getErrorCode(), error.getMessage());
            }
        } else if (throwable instanceof IOException) {
            return new ErrorInfo(NETWORK_ERROR_CODE, null);
        }
        return new ErrorInfo(UNKNOWN_ERROR_CODE, null);
    }

    private static ApiError.DenaliErrorCodeException parseFirstError(HttpException httpException) {
        if (httpException.response() == null) {
            return null;
        }
        ResponseBody errorBody = httpException.response().errorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            ApiError apiError = gson.fromJson(errorBody.string(), ApiError.class);
            return apiError != null ? apiError.getFirstError() : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    public static class ErrorInfo {
        private final int errorCode;
        private final String errorMessage;

        ErrorInfo(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * May be null.
         */
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
