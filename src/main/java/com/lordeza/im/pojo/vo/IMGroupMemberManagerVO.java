/*
 * Pairs a list of group members with the user, treatment ID and room number they were queried for;
 * Lombok generates the accessors.
 */
package com.lordeza.im.pojo.vo;

import lombok.Data;

import java.util.List;

/**
 * 查询群成员接收类
 */
@Data
public class IMGroupMemberManagerVO {

    /**userid**/
    private String userId;

    /**就诊id**/
    private String treatmentId;

    /**群编号**/
    private String roomNum;

    private List<IMGroupMemberVO> imGroupMemberVOS;
}
