package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * 查询群成员接收类
 */
@Data
public class IMGroupMemberVO {

    /**userid**/
    private String userId;

    /**用户ID**/
    private String sdkAccount;

    /** 用户名称  **/
    private String fromNick;

    /**用户头像**/
    private String headUrl;

    /** 判断是否创建群的用户  **/
    private String createUser;

    /**就诊id**/
    private String treatmentId;

    /**群编号**/
    private String roomNum;
}
