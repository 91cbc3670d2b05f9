/*
 * JPA entity for the im_live_application table, holding the string keys that one live-streaming
 * application needs (app id, biz id, API key and anti-theft-chain key) with plain accessors. With
 * @DynamicInsert, Hibernate leaves null fields out of INSERT statements, and with @DynamicUpdate
 * it writes only the changed columns on UPDATE.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 直播实时流应用信息 实体类
 **/
@Entity
@Table(name = "im_live_application")
@DynamicInsert(true)
@DynamicUpdate(true)
public class IMLiveApplicationEntity extends BaseEntity{
    /**
     * 直播推流或拉流的APP id
     */
    @Column(name = "app_id")
    private String appId;

    /**
     * 直播推流的BIZ id
     */
    @Column(name = "biz_id")
    private String bizId;

    /**
     * 直播拉流的API key
     */
    @Column(name = "api_key")
    private String apiKey;

    /**
     * 防盗链key
     */
    @Column(name = "anti_theft_chain")
    private String antiTheftChain;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public IMLiveApplicationEntity() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAntiTheftChain() {
        return antiTheftChain;
    }

    public void setAntiTheftChain(String antiTheftChain) {
        this.antiTheftChain = antiTheftChain;
    }
}
