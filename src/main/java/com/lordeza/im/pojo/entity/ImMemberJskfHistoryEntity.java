/*
 * Maps one row of im_member_jskf_history. It has the same column names, types, lengths and
 * nullability as ImMemberJskfEntity, so a member row's values fit this table setter by setter.
 * Dynamic insert leaves null fields out of the INSERT, and dynamic update sends only changed
 * columns. An unset field is therefore omitted from the SQL rather than written as null.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Both annotations are Hibernate-specific. Each write builds its SQL from the entity's current
 * state rather than from one fixed statement that covers every column.
 */
@Entity
@Table(name = "im_member_jskf_history")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImMemberJskfHistoryEntity extends BaseEntity {
    /**
     * 会话ID
     */
    @Column(name = "session_id",nullable = false)
    private String sessionId;

    /**
     * 账号ID
     */
    @Column(name = "account_id",nullable = false)
    private String accountId;

    /**
     * doctorId, patientId and hospitalId all allow null, and each is capped at 60 characters in
     * the generated DDL. Hibernate does not check that limit at write time.
     */
    @Column(name = "doctor_id",length = 60)
    private String doctorId;

    @Column(name = "patient_id",length = 60)
    private String patientId;

    @Column(name = "hospital_id",length = 60)
    private String hospitalId;

    @Column(name = "pat_id_card",length = 20)
    private String patIdCard;
    /**
     * 权限
     */
    @Column(name = "talk_permiss",length = 10)
    private String talkPermiss;

    /**
     * No length is set, so the generated DDL uses the JPA default of 255.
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

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccountId() {
        return accountId;
    }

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
     * Prints the subclass fields through the getters under the label ImMemberJskfHistoryEntity.
     * BaseEntity fields do not appear.
     */
    @Override
    public String toString() {
        return "ImMemberJskfHistoryEntity(sessionId=" + getSessionId() +
                ", accountId=" + getAccountId() +
                ", doctorId=" + getDoctorId() +
                ", patientId=" + getPatientId() +
                ", hospitalId=" + getHospitalId() +
                ", patIdCard=" + getPatIdCard() +
                ", talkPermiss=" + getTalkPermiss() +
                ", mixFlowType=" + getMixFlowType() +
                ")";
    }
}
