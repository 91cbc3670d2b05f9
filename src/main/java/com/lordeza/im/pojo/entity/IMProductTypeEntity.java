/*
 * JPA entity for im_product_type describing one business product: its code, an exchange and route
 * key, an HTTP URL, an enable flag and a business code. Lombok @Data generates accessors and
 * toString, and equals and hashCode also compare BaseEntity's fields because callSuper is true.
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
 * 业务类型记录
 */
@Entity
@Table(name = "im_product_type")
@DynamicInsert(true)
@DynamicUpdate(true)
@Data
@EqualsAndHashCode(callSuper = true)
public class IMProductTypeEntity extends BaseEntity{
    @Column(name = "product_code")
    private String productCode;
    @Column(name = "exchange")
    private String exchange;//路由

    @Column(name = "route_key")
    private String routeKey;

    @Column(name = "http_url")
    private String httpUrl;

    @Column(name = "enable_type")
    private String enableType;//是否可用

    @Column(name = "busi_code")
    private String busiCode;//业务code
}
