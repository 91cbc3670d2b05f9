/*
 * Publishes RabbitInfo jobs to RabbitMQ through AmqpTemplate. pushA sends to exchange A with no
 * expiry. pushB to pushJ each route to exchange B under their own routing key through
 * convertAndSend, which sets a per-message TTL and persistent delivery. The consumer passes a
 * RetryCountConstant as that TTL, so the same number serves as both delay and retry stage.
 */
package com.lordeza.im.rabbitmq;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 用来发布消息
 */
@SuppressWarnings("ALL")
@Component
public class RabbitProduct {

    @Autowired
    private AmqpTemplate amqpTemplate;

    /**
     * 即时队列
      * @param rabbitInfo
     */
    public void pushA(RabbitInfo rabbitInfo) {
        // Sent without an expiration, unlike the pushB to pushJ messages.
        amqpTemplate.convertAndSend("ehos-im-exchangeA-new","notifyKey-new",rabbitInfo);
    }
    /**
     * 延迟队列b
     * @param rabbitInfo
     */
    public void pushB(RabbitInfo rabbitInfo,int millis)
    {
        // Uses the same routing key as pushA but on exchange B, so where it lands depends on
        // exchange B's bindings.
        convertAndSend(rabbitInfo,"notifyKey-new",millis);
    }

    /**
     * 延迟队列c
     * @param rabbitInfo
     */
    public void pushC(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyC-new",millis);
    }

    /**
     * 延迟队列d
     * @param rabbitInfo
     */
    public void pushD(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyD-new",millis);
    }

    /**
     * 延迟队列e
     * @param rabbitInfo
     */
    public void pushE(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyE-new",millis);
    }

    /**
     * 延迟队列f
     * @param rabbitInfo
     */
    public void pushF(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyF-new",millis);
    }

    /**
     * 延迟队列g
     * @param rabbitInfo
     */
    public void pushG(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyG-new",millis);
    }

    /**
     * 延迟队列h
     * @param rabbitInfo
     */
    public void pushH(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyH-new",millis);
    }

    /**
     * 延迟队列j
     * @param rabbitInfo
     */
    public void pushJ(RabbitInfo rabbitInfo,int millis)
    {
        convertAndSend(rabbitInfo,"notifyKeyJ-new",millis);
    }

    /**
     * 延迟消息推送
     * @param rabbitInfo
     */
    public void convertAndSend(RabbitInfo rabbitInfo,String rongKey,int millis){
        // rongKey is the routing key. The post-processor edits the message after conversion and
        // before it is sent.
        amqpTemplate.convertAndSend("ehos-im-exchangeB-new",
                rongKey,
                rabbitInfo,
                msg -> {
                    // AMQP carries expiration as a string of milliseconds, so a millis of 5000
                    // becomes "5000". RabbitMQ reports this string back as original-expiration in
                    // x-death, which the consumer compares with RetryCountConstant strings.
                    msg.getMessageProperties().setExpiration(String.valueOf(millis));
                    // Persistent delivery asks the broker to write the message to disk, so a
                    // delayed retry on a durable queue can survive a broker restart.
                    msg.getMessageProperties().setDeliveryMode(MessageDeliveryMode.PERSISTENT);
                    return msg;
                });
    }

}
