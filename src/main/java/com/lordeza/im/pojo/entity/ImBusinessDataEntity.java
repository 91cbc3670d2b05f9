/*
 * JPA entity for im_busi_data that links a user id to a business code, an appointment serial
 * number and that record's status, plus the visit start and end times. Every field, including the
 * status and both times, is stored as a string with plain accessors, and dynamic insert and update
 * restrict SQL to non-null and changed columns.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 业务数据实体类
 */
@Entity
@Table(name = "im_busi_data")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImBusinessDataEntity extends BaseEntity {

    // 用户主键ID
    @Column(name = "user_id")
    private String userId;
    // user_id 对应的业务数据状态
    @Column(name = "app_status")
    private String appStatus;
    // 业务编码
    @Column(name = "busi_code")
    private String busiCode;
    // 流水号
    @Column(name = "appointment_id")
    private String appointmentId;

    /**
     * Held as text rather than a date type, so whoever writes it sets the format, and any ordering
     * or comparison on it is lexical; the same holds for admEndDate.
     */
    @Column(name = "adm_start_date")
    private String admStartDate;//就诊开始时间

    @Column(name = "adm_end_date")
    private String admEndDate;//就诊结束时间

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAdmStartDate() {
        return admStartDate;
    }

    public void setAdmStartDate(String admStartDate) {
        this.admStartDate = admStartDate;
    }

    public String getAdmEndDate() {
        return admEndDate;
    }

    public void setAdmEndDate(String admEndDate) {
        this.admEndDate = admEndDate;
    }
}
