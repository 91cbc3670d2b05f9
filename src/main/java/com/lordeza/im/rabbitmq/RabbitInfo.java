package com.lordeza.im.rabbitmq;

import java.io.Serializable;

/**
 * One business callback travelling through the notify queues (A, and the delay queues B..J on
 * retry). Serializable because it is sent as the message object.
 */
public class RabbitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务回调地址
     */
    private String url;

    /**
     * 请求方式：post / get
     */
    private String type;

    /**
     * 请求参数（JSON）
     */
    private String notifyReqVo;

    /**
     * 回调内容：回调成功后为业务服务的响应，重试用尽时为失败说明
     */
    private String notifyRestVo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotifyReqVo() {
        return notifyReqVo;
    }

    public void setNotifyReqVo(String notifyReqVo) {
        this.notifyReqVo = notifyReqVo;
    }

    public String getNotifyRestVo() {
        return notifyRestVo;
    }

    public void setNotifyRestVo(String notifyRestVo) {
        this.notifyRestVo = notifyRestVo;
    }

    @Override
    public String toString() {
        return "RabbitInfo{" +
                "url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", notifyReqVo='" + notifyReqVo + '\'' +
                ", notifyRestVo='" + notifyRestVo + '\'' +
                '}';
    }
}
