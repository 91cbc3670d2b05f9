/*
 * Maps one row of im_session_jskf_history, matching ImSessionJskfEntity and ImSessionEntity column
 * for column, so a session row's values can be placed here through matching setters. Strings map
 * to nullable columns of JPA's default length 255 in generated DDL, and roomNum maps to a nullable
 * numeric column. Because of dynamic insert and update, Hibernate builds each INSERT from the
 * non-null fields and each UPDATE from the changed ones.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_session_jskf_history")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImSessionJskfHistoryEntity extends BaseEntity {
    /**
     * Nothing in this mapping marks treatmentId unique, so several rows may share one value.
     */
    @Column(name = "treatment_id")
    private String treatmentId;

    @Column(name = "business_code")
    private String busiCode;

    @Column(name = "business_node_code")
    private String busiNodeCode;

    /**
     * Boxed, so a missing room number stays null and is left out of the INSERT.
     */
    @Column(name = "room_num")
    private Long roomNum;

    @Column(name = "group_id")
    private String groupId;

    @Column(name = "type")
    private String type;

    /**
     * groupDie is a plain string, and the mapping places no restriction on its values.
     */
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
     * Uses the label ImSessionEntity{ and reads the fields directly. BaseEntity fields are not
     * included, strings are single-quoted, and nulls print as null.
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
