package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * 根据群组id查询群组信息接收类
 */
@Data
public class IMGroupListVO {

    /**群头像**/
    private String groupLogo;

    /**群名称**/
    private String groupName;

    /**群id**/
    private String groupId;

    /**群编号**/
    private String roomNum;
}
