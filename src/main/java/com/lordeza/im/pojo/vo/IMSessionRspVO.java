/*
 * Groups a session's business code, treatment ID, room number and group ID with its member list of
 * IMGetSessionMemberVo. setMemberList stores the list reference and getMemberList returns that
 * same reference, so a change through either side is seen by both.
 */
package com.lordeza.im.pojo.vo;

import java.util.List;

public class IMSessionRspVO {

    private String busiCode;

    private String treatmentId;
    /**
     * Boxed Long, so an unset room number is null rather than 0, and unboxing it unchecked throws
     * NullPointerException.
     */
    private Long roomNum;
    private String groupId;

    private List<IMGetSessionMemberVo> memberList;

    public List<IMGetSessionMemberVo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<IMGetSessionMemberVo> memberList) {
        this.memberList = memberList;
    }

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public String getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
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

    @Override
    public String toString() {
        // roomNum and memberList are printed unquoted; the list uses its own toString, so output
        // grows with the member count.
        return "IMSessionRspVO{" +
                "busiCode='" + busiCode + '\'' +
                ", treatmentId='" + treatmentId + '\'' +
                ", roomNum=" + roomNum +
                ", groupId='" + groupId + '\'' +
                ", memberList=" + memberList +
                '}';
    }
}
