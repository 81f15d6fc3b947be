package com.alvolor.unityplugins.iap.util;

/**
 * Exception thrown when something went wrong with in-app billing. The IabResult
 * that failed is attached as the "result" property of this exception.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult result) {
        // No cause is attached, so getCause() returns null.
        this(result, null);
    }

    public IabException(int code, String message) {
        this(new IabResult(code, message));
    }

    public IabException(IabResult result, Exception cause) {
        // The result's message becomes the exception message, so getMessage() matches the attached
        // IabResult.
        super(result.getMessage(), cause);
        mResult = result;
    }

    /**
     * Builds the IabResult from the response code and message, then attaches the cause.
     */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IabResult (in-app billing Result) attached to this exception.
     */
    public IabResult getResult() {
        return mResult;
    }
}
