package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * 会话,会话ID响应
 *
 * 设置lombok 自动代码注入操作
 */
@Data
public class IMSessionRespVo {
    //    会话唯一id
    private String sessionId;
    //    就诊id
    private String treatmentId;
}
