/*
 * Maps one row of the im_member_jskf table. Each row ties an account to a session, with optional
 * doctor, patient, hospital, ID-card, permission and flow-type values. Hibernate writes the row in
 * two ways. With dynamic insert, only non-null fields go into the INSERT. With dynamic update,
 * only changed fields go into the UPDATE. So a setter that is never called keeps its column out of
 * the SQL rather than writing null to it.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_member_jskf")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImMemberJskfEntity extends BaseEntity {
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
     * The length of 60 shapes only the generated DDL, as VARCHAR(60). Hibernate does not check it
     * before writing, so a longer value meets whatever the database does with it.
     */
    @Column(name = "doctor_id",length = 60)
    private String doctorId;

    @Column(name = "patient_id",length = 60)
    private String patientId;

    @Column(name = "hospital_id",length = 60)
    private String hospitalId;

    /**
     * Length 20 bounds only the generated column, the same way the identifier columns above are
     * bounded.
     */
    @Column(name = "pat_id_card",length = 20)
    private String patIdCard;
    /**
     * 权限
     */
    @Column(name = "talk_permiss",length = 10)
    private String talkPermiss;

    /**
     * No length is given, so the JPA default of 255 applies in the generated DDL.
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
     * Lists only this class's fields, read through the getters, so BaseEntity fields are left out.
     * A null field prints as null.
     */
    @Override
    public String toString() {
        return "ImMemberJskfEntity(sessionId=" + getSessionId() +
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
