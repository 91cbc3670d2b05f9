// Stand-in for the maker's framework class com.tormeria.framework.response.BaseResponse, which no registry serves.
package com.tormeria.framework.response;

/**
 * Reply body of every API: {"code": ..., "msg": ..., "data": ...}.
 * code is "0" on success; on error it is the IError code, or "-1" for an error given only by its message.
 */
public class BaseResponse<T> {

    public static final String SUCCESS_CODE = "0";
    public static final String SUCCESS_MSG = "success";
    public static final String ERROR_CODE = "-1";

    private String code;

    private String msg;

    private T data;

    public BaseResponse() {
    }

    public BaseResponse(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> BaseResponse<T> success() {
        return new BaseResponse<>(SUCCESS_CODE, SUCCESS_MSG, null);
    }

    public static <T> BaseResponse<T> success(T data) {
        return new BaseResponse<>(SUCCESS_CODE, SUCCESS_MSG, data);
    }

    public static <T> BaseResponse<T> error(String msg) {
        return new BaseResponse<>(ERROR_CODE, msg, null);
    }

    public static <T> BaseResponse<T> error(IError error) {
        return new BaseResponse<>(error.getErrCode(), error.getMsg(), null);
    }

    public static <T> BaseResponse<T> error(IError error, String msg) {
        return new BaseResponse<>(error.getErrCode(), msg, null);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseResponse{code='" + code + "', msg='" + msg + "', data=" + data + '}';
    }
}
