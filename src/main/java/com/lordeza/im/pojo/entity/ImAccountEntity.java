/*
 * JPA entity for im_account that ties a user id to an SDK account within an app, along with online
 * status, nickname, login reason and head URL. Each column carries an explicit length that schema
 * generation uses, but nothing in the class checks lengths before saving, so over-long values are
 * handled by the database. Dynamic insert and update limit SQL to non-null and changed columns.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_account")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImAccountEntity extends BaseEntity {

    @Column(name = "app_id",length = 100)
    private String appId;
    @Column(name = "user_id",length = 60)
    private String userId;
    @Column(name = "sdk_account", length = 60)
    private String sdkAccount;
    /**
     * JPA applies length only to string columns, so length = 5 does not size this Integer column;
     * as a boxed Integer it can also be null.
     */
    @Column(name = "line_status", length = 5)
    private Integer lineStatus;
    @Column(name = "from_nick", length = 50)
    private String fromNick;    //登录昵称

    @Column(name = "reseaon", length = 100)
    private String reseaon;     //用户登录原因

    @Column(name = "head_url", length = 500)
    private String headUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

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

    public Integer getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(Integer lineStatus) {
        this.lineStatus = lineStatus;
    }

    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public String getReseaon() {
        return reseaon;
    }

    public void setReseaon(String reseaon) {
        this.reseaon = reseaon;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * Lists every field declared in this class for logs; fields inherited from BaseEntity are not
     * included.
     */
    @Override
    public String toString() {
        return "ImAccountEntity{" +
                "appId='" + appId + '\'' +
                ", userId='" + userId + '\'' +
                ", sdkAccount='" + sdkAccount + '\'' +
                ", lineStatus=" + lineStatus +
                ", fromNick='" + fromNick + '\'' +
                ", reseaon='" + reseaon + '\'' +
                ", headUrl='" + headUrl + '\'' +
                '}';
    }
}
