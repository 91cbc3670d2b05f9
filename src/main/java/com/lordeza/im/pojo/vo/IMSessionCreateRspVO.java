/*
 * Plain mutable holder pairing a room number with a session id; nothing validates either field, so
 * both stay null until set.
 */
package com.lordeza.im.pojo.vo;

public class IMSessionCreateRspVO {

    private Long roomNum ;

    private String sessionId;

    public Long getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(Long roomNum) {
        this.roomNum = roomNum;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        // A null sessionId prints as 'null' inside the quotes.
        return "IMSessionCreateRspVO{" +
                "roomNum=" + roomNum +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
