/*
 * Maps one im_busi_push_config row. Dynamic insert and update make Hibernate write only the
 * non-null columns on insert and only the changed columns on update, so columns left null keep
 * their database defaults.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 业务消息推送配置：按 推送类型 + 业务编码 决定推送地址（domain + uri，method）或 mq（exchange、routeKey）
 */
@Entity
@Table(name = "im_busi_push_config")
@DynamicInsert(true)
@DynamicUpdate(true)
@Data
public class IMBusiPushConfigEntity {

    /**
     * IDENTITY means the database assigns the id, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "push_type", length = 64)
    private String pushType;//推送类型，见 BusiPushTypeEnum

    @Column(name = "busi_code", length = 64)
    private String busiCode;//业务编码

    @Column(name = "domain")
    private String domain;//推送域名

    @Column(name = "uri")
    private String uri;//推送路径，以 / 开头

    @Column(name = "method", length = 10)
    private String method;//post / get

    /**
     * Held as a Short, so it is compared against the Short enum values; a null status matches
     * neither 0 nor 1.
     */
    @Column(name = "status")
    private Short status;//0 开启 1 关闭，见 BusiPushStatusEnum

    /**
     * Decides which column group applies: domain, uri and method for http, or exchange and
     * routeKey for mq.
     */
    @Column(name = "enable_type", length = 10)
    private String enableType;//mq / http

    @Column(name = "exchange", length = 128)
    private String exchange;

    @Column(name = "route_key", length = 128)
    private String routeKey;
}
