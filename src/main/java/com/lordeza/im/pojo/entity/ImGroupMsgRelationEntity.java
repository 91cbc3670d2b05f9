/*
 * JPA entity for im_group_msg_relation in which each row links one receiver id to one group
 * message id, so a group message can be tracked per recipient. The mapping declares no unique
 * constraint on the pair.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_group_msg_relation")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImGroupMsgRelationEntity extends BaseEntity{
    @Column(name = "receiver_id")
    private String receiverId; //接收者id
    @Column(name = "group_msg_id")
    private String groupMsgId;//群组消息的id

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getGroupMsgId() {
        return groupMsgId;
    }

    public void setGroupMsgId(String groupMsgId) {
        this.groupMsgId = groupMsgId;
    }
}
