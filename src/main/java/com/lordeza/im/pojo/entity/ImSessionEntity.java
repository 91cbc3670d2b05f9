/*
 * Maps one row of im_session, holding a treatment ID, business and business-node codes, and a
 * numeric room number. It also holds group ID, type, groupDie, name and logo fields. Every column
 * is nullable and has no set length, so the generated DDL gives each string column JPA's default
 * length of 255. Dynamic insert omits null fields from the INSERT, and dynamic update sends only
 * changed columns, so untouched fields keep their stored values.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_session")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImSessionEntity extends BaseEntity {
    @Column(name = "treatment_id")
    private String treatmentId;

    /**
     * The Java field busiCode maps to the column business_code. JPQL queries must use busiCode,
     * while native SQL must use business_code.
     */
    @Column(name = "business_code")
    private String busiCode;

    @Column(name = "business_node_code")
    private String busiNodeCode;

    /**
     * This is a boxed Long, so an absent room number stays null and, under dynamic insert, is left
     * out of the INSERT.
     */
    @Column(name = "room_num")
    private Long roomNum;

    @Column(name = "group_id")
    private String groupId;

    @Column(name = "type")
    private String type;

    @Column(name = "group_die")
    private String groupDie;

    @Column(name = "group_name")
    private String groupName;

    @Column(name = "group_logo")
    private String groupLogo;


    public String getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
    }

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public Long getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(Long roomNum) {
        this.roomNum = roomNum;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupDie() {
        return groupDie;
    }

    public void setGroupDie(String groupDie) {
        this.groupDie = groupDie;
    }

    public String getBusiNodeCode() {
        return busiNodeCode;
    }

    public void setBusiNodeCode(String busiNodeCode) {
        this.busiNodeCode = busiNodeCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupLogo() {
        return groupLogo;
    }

    public void setGroupLogo(String groupLogo) {
        this.groupLogo = groupLogo;
    }

    /**
     * Reads the fields directly rather than through the getters. String values are wrapped in
     * single quotes while roomNum is not, and a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "ImSessionEntity{" +
                "treatmentId='" + treatmentId + '\'' +
                ", busiCode='" + busiCode + '\'' +
                ", busiNodeCode='" + busiNodeCode + '\'' +
                ", roomNum=" + roomNum +
                ", groupId='" + groupId + '\'' +
                ", type='" + type + '\'' +
                ", groupDie='" + groupDie + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupLogo='" + groupLogo + '\'' +
                '}';
    }
}
