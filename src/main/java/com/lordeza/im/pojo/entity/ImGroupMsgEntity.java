/*
 * JPA entity for one group chat message in im_group_msg. It holds a local sequence number, the
 * group and session ids, the IM cloud and client message ids, the sender, the content, type and
 * platform, the send time as both seconds and formatted text, and a duration. Because of dynamic
 * insert, null fields are left out of the INSERT, which is how status falls back to its database
 * default.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 群聊消息
 */
@Entity
@Table(name = "im_group_msg")
@DynamicInsert(true)
@DynamicUpdate(true)
@Data
@EqualsAndHashCode(callSuper = true)
public class ImGroupMsgEntity extends BaseEntity {

    @Column(name = "msg_id")
    private Long msgId;

    @Column(name = "group_id", length = 64)
    private String groupId;

    @Column(name = "api_msg_id", length = 64)
    private String apiMsgId;

    @Column(name = "client_msg_id", length = 64)
    private String clientMsgId;

    @Column(name = "session_id", length = 64)
    private String sessionId;

    @Column(name = "sender_id", length = 64)
    private String senderId;

    /**
     * The content column here is named msg_content, while the single-chat tables name it message.
     */
    @Column(name = "msg_content", columnDefinition = "text")
    private String msgContent;

    @Column(name = "msg_type", length = 32)
    private String msgType;

    @Column(name = "opt_platform", length = 32)
    private String optPlatform;

    /**
     * Seconds, not milliseconds. msgTime holds the same moment as text.
     */
    @Column(name = "time_stamp")
    private Long timeStamp;//秒

    @Column(name = "msg_time", length = 20)
    private String msgTime;//yyyy-MM-dd HH:mm:ss

    @Column(name = "duration")
    private Integer duration;

    @Column(name = "status")
    private Integer status;//0 正常；未设置时取库默认值0
}
