package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * IM业务数据实体
 */
@Entity
@Table(name = "im_busi_data")
@DynamicInsert(value = true)
@DynamicUpdate(value = true)
public class ImBusinessDataEntity extends BaseEntity {

    /**
     * With DynamicInsert, any field still null at save time is left out of the INSERT, so the
     * column's database default applies instead of NULL.
     */
    @Column(name = "user_id")
    private String userId;

    @Column(name = "app_status")
    private String appStatus;

    @Column(name = "busi_code")
    private String busiCode;

    @Column(name = "appointment_id")
    private String appointmentId;


    @Column(name = "session_id")
    private String sessionId;

    /**
     * admStartDate and admEndDate are held as plain strings; this class neither parses them nor
     * checks their format.
     */
    @Column(name = "adm_start_date")
    private String admStartDate;

    @Column(name = "adm_end_date")
    private String admEndDate;


    /**
     * With DynamicUpdate, an UPDATE lists only the columns whose values changed, so unchanged
     * fields are not rewritten.
     */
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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
