package com.lordeza.im.pojo.vo.TencentMedia;

/**
 * Expiry time is held as text, so no format is enforced here.
 */
public class EditMediaOutputConfig {
    //视频输出的文件名称
    private String mediaName;
    //视频输出的格式类别
    private String type;
    //文件存储的分类ID
    private String classId;
    //点播文件在 CDN 上的过期时间
    private String expireTime;
}
