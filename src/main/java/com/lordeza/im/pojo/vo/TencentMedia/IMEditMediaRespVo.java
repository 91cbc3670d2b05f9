package com.lordeza.im.pojo.vo.TencentMedia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: <腾讯点播 视频剪辑完成 推送给业务的结果>
 * The constructor takes busiCode, sessionId, treatmentId, fileId, fileType, fileUrl in this order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IMEditMediaRespVo {

    /** 业务code */
    private String busiCode;

    /** 会话ID */
    private String sessionId;

    /** 业务ID(业务服务自定义id) */
    private String treatmentId;

    /** 剪辑后的点播文件ID */
    private String fileId;

    /** 剪辑后的文件类型 */
    private String fileType;

    /** 剪辑后的文件地址 */
    private String fileUrl;
}
