/*
 * Maps one row of the im_sig table, pairing an account identifier with a signature string and a
 * close date, all held as strings. Dynamic insert and update make Hibernate write only the
 * non-null fields on insert and only the changed fields on update.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "im_sig")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ImSigEntity extends BaseEntity {

    /**
     * 用户唯一ID
     */
    @Column(name = "account_id",length = 100,nullable = false)
    private String accountId;

    /**
     * 签名
     */
    @Column(name = "account_sig",columnDefinition = "text")
    private String accountSig;

    /**
     * 失效时间
     */
    @Column(name = "close_date",length = 20,nullable = false)
    private String closeDate;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountSig() {
        return accountSig;
    }

    public void setAccountSig(String accountSig) {
        this.accountSig = accountSig;
    }

    public String getCloseDate() {
        return closeDate;
    }

    /**
     * close_date is not null and at most 20 characters; because it is a String, no date format is
     * checked here.
     */
    public void setCloseDate(String closeDate) {
        this.closeDate = closeDate;
    }

    /**
     * Builds the text by hand, quoting each of the three fields; inherited fields are left out.
     */
    @Override
    public String toString() {
        return new StringBuilder("ImSigEntity{")
                .append("accountId='").append(this.accountId).append('\'')
                .append(", accountSig='").append(this.accountSig).append('\'')
                .append(", closeDate='").append(this.closeDate).append('\'')
                .append('}')
                .toString();
    }
}
