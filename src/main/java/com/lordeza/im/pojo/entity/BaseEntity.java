/*
 * Common superclass of the JPA entities, with a string id that Hibernate's uuid generator fills on
 * save, plus columns for creator, updater and times. The lifecycle callbacks fill the times.
 * prePersist sets each one only when it is still null, so a value set by the caller survives the
 * first insert. preUpdate overwrites updateDateTime on every update.
 */
package com.lordeza.im.pojo.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

/**
 * 实体公共字段：主键（32位十六进制UUID，保存时生成）与创建/更新审计信息。
 * 时间字段为 "yyyy-MM-dd HH:mm:ss" 格式的字符串，可按文本比较。
 */
@MappedSuperclass
@Getter
@Setter
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The pattern gives 19 characters, which fits the length-20 time columns.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Id
    @GeneratedValue(generator = "uuid-hex")
    @GenericGenerator(name = "uuid-hex", strategy = "uuid")
    @Column(name = "id", length = 64)
    private String id;

    @Column(name = "create_user", length = 64)
    private String createUser;

    @Column(name = "create_date_time", length = 20)
    private String createDateTime;

    @Column(name = "update_user", length = 64)
    private String updateUser;

    @Column(name = "update_date_time", length = 20)
    private String updateDateTime;

    @PrePersist
    protected void prePersist() {
        // A new SimpleDateFormat is built per call because that class is not thread-safe and
        // entities may be saved concurrently. It formats in the JVM's default time zone.
        String now = new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date());
        if (createDateTime == null) {
            createDateTime = now;
        }
        if (updateDateTime == null) {
            updateDateTime = now;
        }
    }

    @PreUpdate
    protected void preUpdate() {
        // The value is always overwritten, so an updateDateTime set by hand does not survive an
        // update.
        updateDateTime = new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date());
    }
}
