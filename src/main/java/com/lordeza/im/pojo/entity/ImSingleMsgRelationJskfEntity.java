/*
 * Maps one row of im_single_msg_relation_jskf, pairing a receiver ID with a single-message ID.
 * Both columns are nullable strings of the default length 255. With dynamic insert and update,
 * only non-null or changed fields are written.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_single_msg_relation_jskf")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImSingleMsgRelationJskfEntity extends BaseEntity {
    @Column(name = "receiver_id")
    private String receiverId;

    @Column(name = "single_msg_id")
    private String singleMsgId;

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
