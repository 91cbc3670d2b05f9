/*
 * JPA entity for one row of im_application, holding an application code with its IM SDKAppID, the
 * key used to sign user signatures, the admin account and a cloud API key pair. Dynamic insert and
 * update write only set or changed columns, and equals and hashCode also cover the fields
 * inherited from BaseEntity.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * im应用信息（腾讯IM的SDKAppID、密钥、管理员账号及云API密钥）
 */
@Entity
@Table(name = "im_application")
@DynamicInsert(true)
@DynamicUpdate(true)
@Data
@EqualsAndHashCode(callSuper = true)
public class ImApplicationEntity extends BaseEntity {

    @Column(name = "app_code", length = 60)
    private String appCode;//应用编码

    @Column(name = "app_sdk_id", length = 60)
    private String appSdkId;//腾讯IM SDKAppID

    /**
     * Unlike the other columns, this one is a text column, so no varchar length limit applies to
     * it.
     */
    @Column(name = "app_sdk_key", columnDefinition = "text")
    private String appSdkKey;//生成UserSig的密钥

    @Column(name = "sys_admin", length = 60)
    private String sysAdmin;//App管理员账号

    @Column(name = "secret_id", length = 100)
    private String secretId;//腾讯云API SecretId

    @Column(name = "secret_key", length = 100)
    private String secretKey;//腾讯云API SecretKey
}
