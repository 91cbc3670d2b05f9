/*
 * Any exception that escapes a Spring MVC handler is caught here, its stack trace printed, and a
 * fixed BaseResponse error returned as the response body.
 */
package com.lordeza.im.exception;

import com.tormeria.framework.response.BaseResponse;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class GlobalDefaultExceptionHandler {
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public BaseResponse<?> jsonExceptionHandler(HttpServletRequest request, Exception ex)
    {
        ex.printStackTrace();
        // Every exception type gets this same message, so only the printed stack trace tells
        // failures apart.
        return  BaseResponse.error("逻辑异常，稍后重试!");
    }
}
