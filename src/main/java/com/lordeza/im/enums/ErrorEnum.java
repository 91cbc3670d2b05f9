/*
 * Defines error codes with Chinese messages and exposes them through the framework's IError
 * interface, so they can be passed wherever an IError is expected.
 */
package com.lordeza.im.enums;

import com.tormeria.framework.response.IError;

public enum ErrorEnum implements IError
{

    /**
     * Codes beginning 111 cover permission, parameter and lookup errors, 112 covers system errors
     * and 114 covers duplicates.
     */
    NO_PERMISSION("1110001","登录权限校验未通过"),
    INVALID_PARAMETER("1110002","无效的参数"),
    SMS_CHECK_EXCEPTION("1110003","短信校验异常"),
    SESSION_NO_EXIST("1110004","会话不存在"),
    MESSAGE_NO_EXIST("1110005","消息记录不存在"),

    SYSTEM_ERROR("1120001","系统错误"),
    SYSTEM_BUSY("1120002","系统繁忙，请稍后重试"),
    DATA_DUPLICATE("1140001","数据重复")
    ;





    private String errCode;

    private String msg;

    private ErrorEnum(String errCode,String msg){
        this.errCode=errCode;
        this.msg=msg;

    }
    @Override
    public String getErrCode() {
        return this.errCode;
    }

    @Override
    public String getMsg() {
        return this.msg;
    }
}
