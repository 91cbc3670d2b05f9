/*
 * Checked exception that carries a BaseResponse alongside the usual message and cause. Each
 * constructor mirrors one of Exception's constructors and also stores the response given to it.
 */
package com.lordeza.im.exception;

import com.tormeria.framework.response.BaseResponse;

public class IMCustomException extends Exception{

    /**
     * Set by every constructor; it is null if the caller passes null.
     */
    private BaseResponse baseResponse;

    public IMCustomException(BaseResponse baseResponse) {
        this.baseResponse = baseResponse;
    }

    public IMCustomException(String message, BaseResponse baseResponse) {
        super(message);
        this.baseResponse = baseResponse;
    }

    public IMCustomException(String message, Throwable cause, BaseResponse baseResponse) {
        super(message, cause);
        this.baseResponse = baseResponse;
    }

    public IMCustomException(Throwable cause, BaseResponse baseResponse) {
        super(cause);
        this.baseResponse = baseResponse;
    }

    /**
     * Passing false for writableStackTrace skips capturing the stack trace.
     */
    public IMCustomException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, BaseResponse baseResponse) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.baseResponse = baseResponse;
    }
}
