/*
 * Publishes delayed messages to the audio.delayed_exchange exchange through a caller-supplied
 * RabbitTemplate, with one routing key per method. A message post-processor sets the x-delay
 * header, which a delayed-message exchange reads as milliseconds. The same post-processor logs the
 * payload before it is sent.
 */
package com.lordeza.im.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * <p>
 * rabbitmq工具类
 * </p>
 */
public class RabbitMqUtils {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqUtils.class);
    /**
     * Multiplier that turns a delay in seconds into the milliseconds expected by x-delay.
     */
    public static final int ONE_THOUSAND = 1000;

    /**
     * rabbitmq参数头层x-delay
     */
    public static final String X_DELAY = "x-delay";


  
    /**
     * 消息队列-发送延时消息-处方单
     *
     * @param rabbitTemplate
     * @param mainId
     * @param orderExpireTime
     */
    public static void senderDelayedPrescriptionOrder(RabbitTemplate rabbitTemplate,
                                                                 String mainId,
                                                                 Integer orderExpireTime) {
        rabbitTemplate.convertAndSend("audio.delayed_exchange" ,
                "audio.delayed_order_routing_key" ,
                mainId,
                message -> {
                    // orderExpireTime is taken as seconds, so 30 becomes 30000. A null value fails
                    // on unboxing inside the post-processor, and a very large value overflows the
                    // int product.
                    message.getMessageProperties().setHeader(X_DELAY,
                            orderExpireTime * ONE_THOUSAND);
                    log.info("send prescription order message to rabbitmq: " + mainId);
                    return message;
                });
    }


    /**
     * 发布延迟消息-发送消息
     *
     * @param rabbitTemplate
     * @param msgDate
     * @param orderExpireTime
     */
    public static void sendMessageDelayedOrder(RabbitTemplate rabbitTemplate,
                                                 String msgDate,
                                                 Long orderExpireTime) {
        rabbitTemplate.convertAndSend("audio.delayed_exchange" ,
                "send.message.delayed_order_routing_key" ,
                msgDate,
                message -> {
                    // Unlike the other sender, the value is used unscaled, so it must already be
                    // in milliseconds.
                    message.getMessageProperties().setHeader(X_DELAY,
                            orderExpireTime);
                    log.info("send message to rabbitmq: " + msgDate);
                    return message;
                });
    }


}
