/*
 * Holds the values for a mail about Tencent IM SDK group operations: app id, user account,
 * refreshed signature, and the request parameters for querying and adding group members. Fields
 * inherited from BaseSendMailBO come on top of these. Every member here is a plain getter or
 * setter pair.
 */
package com.lordeza.im.mail.bo;

/***
 * 腾讯SDK相关参数
 *
 */

public class SendMailObjectVo extends BaseSendMailBO {

    /**
     * sdk应用id
     */
    private String appSdkId;


    /**
     * 用户账户（如果腾讯命令行工具需要群组中用户的用户唯一账号，这里应填入此参数）
     */
    private String identifier;

    /**
     * 刷新过后的新sig
     */
    private String userSig;

    /**
     * 腾讯接口调试地址
     */
    private String tencentApiUrl = "获取群组成员: https://avc.cloud.tencent.com/im/APITester/APITester.html#v4/group_open_http_svc/get_group_member_info <br/> 添加群组成员: https://avc.cloud.tencent.com/im/APITester/APITester.html#v4/group_open_http_svc/add_group_member";


    /**
     * 查询群组成员参数
     */
    private String queryGroupParams;

    /**
     * 添加群组成员参数
     */
    private String addMemberParams;

    public String getAppSdkId() {
        return appSdkId;
    }

    public void setAppSdkId(String appSdkId) {
        this.appSdkId = appSdkId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }


    /**
     * Defaults to a preset string of two labelled tester links joined by <br/>, so it reads as
     * HTML. The setter replaces the whole string.
     */
    public String getTencentApiUrl() {
        return tencentApiUrl;
    }

    public void setTencentApiUrl(String tencentApiUrl) {
        this.tencentApiUrl = tencentApiUrl;
    }

    public String getQueryGroupParams() {
        return queryGroupParams;
    }

    /**
     * Stored as one string and returned unchanged; nothing here parses or checks it.
     */
    public void setQueryGroupParams(String queryGroupParams) {
        this.queryGroupParams = queryGroupParams;
    }

    public String getAddMemberParams() {
        return addMemberParams;
    }

    public void setAddMemberParams(String addMemberParams) {
        this.addMemberParams = addMemberParams;
    }
}
