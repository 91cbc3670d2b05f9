package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * Reply to a live-service (mixed stream) callback. The live service only checks that the body is
 * {"code":0}.
 */
@Data
public class IMCommonAccessRspVO {

    /** 0 表示已接收 */
    private Integer code = 0;
}
