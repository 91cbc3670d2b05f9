/*
 * Maps the im_single_msg_relation table, each row linking a receiver ID to a single-chat message
 * ID, with Hibernate writing only the fields that are set or changed. Neither column is declared
 * not null.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_single_msg_relation")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImSingleMsgRelationEntity extends BaseEntity {

    /**
     * 接收者ID
     */
    @Column(name = "receiver_id")
    private String receiverId;

    /**
     * 单聊消息ID
     */
    @Column(name = "single_msg_id")
    private String singleMsgId;

    /**
     * JPA needs a no-argument constructor to instantiate the entity when loading rows.
     */
    public ImSingleMsgRelationEntity() {
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSingleMsgId() {
        return singleMsgId;
    }

    public void setSingleMsgId(String singleMsgId) {
        this.singleMsgId = singleMsgId;
    }
}
