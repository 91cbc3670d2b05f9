/*
 * Carries one account's status, made of a user ID, an SDK account and an online status, and
 * IMBatchGetStatusRspVO returns a list of these.
 */
package com.lordeza.im.pojo.vo;

public class IMAccountStatusDataVO {
    // 用户ID
    private String userId;

    private String sdkAccount;

    // 在线状态
    private Integer lineStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSdkAccount() {
        return sdkAccount;
    }

    public void setSdkAccount(String sdkAccount) {
        this.sdkAccount = sdkAccount;
    }

    /**
     * lineStatus is a boxed Integer and may be null when unset, so unboxing it into an int would
     * throw NullPointerException.
     */
    public Integer getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(Integer lineStatus) {
        this.lineStatus = lineStatus;
    }

    @Override
    public String toString() {
        // String fields are quoted but lineStatus is not, so a null status prints as bare null.
        return "IMAccountStatusDataVO{" +
                "userId='" + userId + '\'' +
                ", sdkAccount='" + sdkAccount + '\'' +
                ", lineStatus=" + lineStatus +
                '}';
    }
}
