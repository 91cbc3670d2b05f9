/*
 * Maps one row of the im_member table to a JPA entity whose fields are read and written through
 * plain getters and setters. Because of DynamicInsert and DynamicUpdate, Hibernate builds each
 * INSERT from the non-null fields only and each UPDATE from the changed fields only. A field left
 * null on insert is therefore omitted from the statement, and any database default for that column
 * applies.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * im来源账号、以及上相关逻辑
 */
@Entity
@Table(name = "im_member")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImMemberEntity extends BaseEntity {

    /**
     * 主要sessionID
     */
    @Column(name = "session_id",nullable = false)
    private String sessionId;


    /**
     * account_id  身份accountId,注意：本个字段更加偏向于来源于那边的账号
     */
    @Column(name = "account_id",nullable = false)
    private String accountId;

    /**
     * 医生ID
     */
    @Column(name = "doctor_id",length = 60)
    private String doctorId;

    /**
     * 来源患者ID
     */
    @Column(name = "patient_id",length = 60)
    private String patientId;

    /**
     * 来源医院ID
     */
    @Column(name = "hospital_id",length = 60)
    private String hospitalId;

    /**
     * 就诊人证件号
     */
    @Column(name = "pat_id_card",length = 20)
    private String patIdCard;

    /**
     * 是否能主动打开对话
     */
    @Column(name = "talk_permiss",length = 10)
    private String talkPermiss;

    /**
     * 混流类型
     */
    @Column(name = "mix_flow_type")
    private String mixFlowType;

    public String getMixFlowType() {
        return mixFlowType;
    }

    public void setMixFlowType(String mixFlowType) {
        this.mixFlowType = mixFlowType;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * session_id is declared not null, so set it before the entity is persisted; with dynamic
     * insert, a null value here leaves the column out of the INSERT entirely.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * account_id is the other column declared not null, so the same rule as for sessionId holds.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getPatIdCard() {
        return patIdCard;
    }

    /**
     * The column is declared with length 20, so schema generation sizes pat_id_card for values of
     * at most 20 characters.
     */
    public void setPatIdCard(String patIdCard) {
        this.patIdCard = patIdCard;
    }

    public String getTalkPermiss() {
        return talkPermiss;
    }

    public void setTalkPermiss(String talkPermiss) {
        this.talkPermiss = talkPermiss;
    }

    /**
     * Prints only the eight fields declared in this class, read through their getters; fields
     * inherited from BaseEntity are not included.
     */
    @Override
    public String toString() {
        return "ImMemberEntity(sessionId=" + getSessionId() + ", accountId=" + getAccountId() + ", doctorId=" + getDoctorId() + ", patientId=" + getPatientId() + ", hospitalId=" + getHospitalId() + ", patIdCard=" + getPatIdCard() + ", talkPermiss=" + getTalkPermiss() + ", mixFlowType=" + getMixFlowType() + ")";
    }
}
