/*
 * Maps one im_busi_push_log row, which records a business push: its target, the request sent and
 * the reply received.
 */
package com.lordeza.im.pojo.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 业务消息推送日志
 */
@Entity
@Table(name = "im_busi_push_log")
@DynamicInsert(true)
@DynamicUpdate(true)
@Data
public class IMBusiPushLogEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "url", length = 500)
    private String url;//推送地址，mq 推送时为 exchange/routeKey

    /**
     * Stored as text columns, so large request and reply payloads are not cut to a varchar length.
     */
    @Column(name = "request_params", columnDefinition = "text")
    private String requestParams;

    @Column(name = "response_result", columnDefinition = "text")
    private String responseResult;

    /**
     * Stored as a TIMESTAMP, unlike BaseEntity's string times. Nothing here fills it, so it is
     * either set by the caller or, with DynamicInsert, left to the column's database default.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_date_time")
    private Date createDateTime;
}
