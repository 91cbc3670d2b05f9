/*
 * Response for a batch status query, made of an app code and a list of per-account statuses.
 */
package com.lordeza.im.pojo.vo;

import java.util.List;

public class IMBatchGetStatusRspVO {

    // 应用编码
    private String appCode;

    //返回信息
    private List<IMAccountStatusDataVO> data;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    /**
     * No constraints apply here, so data may be null or empty and should be checked before
     * iterating.
     */
    public List<IMAccountStatusDataVO> getData() {
        return data;
    }

    public void setData(List<IMAccountStatusDataVO> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "IMBatchGetStatusRspVO{" +
                "appCode='" + appCode + '\'' +
                ", data=" + data +
                '}';
    }
}
