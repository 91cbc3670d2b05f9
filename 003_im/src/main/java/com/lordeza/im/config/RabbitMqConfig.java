package com.lordeza.im.config;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Declares the shared connection, the "ehos-im-topic" exchange with its queues, and the delayed
 * exchange that feeds the audio queue.
 */
@Configuration
public class RabbitMqConfig {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqConfig.class);


    /**
     * DelayedAudioProcessReceiver listens on this name, so renaming it changes which queue that
     * receiver consumes.
     */
    public static final String DELAYED_QUEUE_NAME = "audio.delayed.order.test";

    public static final String EXCHANGE_NAME = "audio.delayed_exchange";

    /**
     * Publishers must send to EXCHANGE_NAME with exactly this key, because the delayed exchange
     * routes as direct.
     */
    public static final String DELAY_PRESCRIPTION_ORDER_ROUTING_KEY = "audio.delayed_order_routing_key";

    private String EXCHANGE = "ehos-im-topic";
    private String QUEUENAME = "ehos-im";
    /**
     * "#" matches zero or more words, so every key starting with "im.msg.", e.g. "im.msg.c2c.msg",
     * reaches "ehos-im".
     */
    private static final String LISTEN_KEY = "im.msg.#";

    @Value("${spring.rabbitmq.host}")
    private String host;
    @Value("${spring.rabbitmq.port}")
    private int port;
    @Value("${spring.rabbitmq.username}")
    private String username;
    @Value("${spring.rabbitmq.password}")
    private String password;

    /*
    远程急救任务接收回调信息队列
     */
    private static final String LISTEN_KEY_YCJX = "video.ycjx";
    private static final String QUEUE_NAME_YCJX = "ehos-im-ycjx";


    //远程会议室通知队列
    private static final String LISTEN_KEY_YCHY = "video.ychy";
    private static final String QUEUE_NAME_YCHY = "ehos-im-ychy";


    @Bean(name = "connectionFactory")
    public ConnectionFactory connectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setAddresses(host + ":" + port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost("/");
        // Publisher confirms let templates built on this factory receive broker acknowledgements
        // of published messages.
        connectionFactory.setPublisherConfirms(true);
        log.info("MQ初始化连接成功!");
        return connectionFactory;
    }

    /**
     * description: 发送队列声明消息 [rabbitTemplate]
     * comment: 使用scope原型模式
     *
     * @return org.springframework.amqp.rabbit.core.RabbitTemplate
     */
    @Bean
    @Scope("prototype")
    public RabbitTemplate rabbitTemplate() {
        log.info("MQ初始化声明rabbitTemplate成功!");
        // Each injection gets a new template. Inside @Configuration, connectionFactory() returns
        // the singleton bean, so all templates share one factory.
        return new RabbitTemplate(connectionFactory());

    }

    @Bean
    TopicExchange exchange() {
        log.info("MQ初始化声明exchange成功!");
        return new TopicExchange(EXCHANGE, true, false);
    }

    @Bean(name = "queue")
    public Queue queue() {
        log.info("MQ初始化声明queue成功!");
        return new Queue(QUEUENAME, true);
    }

    @Bean
    public Binding binding() {
        log.info("MQ初始化声明binding队列成功!");
        return BindingBuilder.bind(queue()).to(exchange()).with(LISTEN_KEY);
    }

    /**
     * description: 延迟队列插件 [customExchange]
     * comment: 创建交换器,由于使用的的是rabbitmq_delayed_message_exchange插件实现,所以 Exchange Type为x-delayed-message
     *
     * @return org.springframework.amqp.core.CustomExchange
     */
    @Bean
    CustomExchange customExchange() {
        Map<String, Object> args = new HashMap<>();
        args.put("x-delayed-type", "direct");
        // The broker must have the delayed-message plugin for this exchange type. After the delay,
        // "direct" routing matches keys exactly.
        return new CustomExchange(EXCHANGE_NAME, "x-delayed-message", true, false, args);
    }

    /**
     * description: 延迟队列插件 [delayedQueue]
     * comment: 队列
     *
     * @return org.springframework.amqp.core.Queue
     */
    @Bean
    public Queue delayedQueue() {
        // This single-argument constructor makes a durable, non-exclusive, non-auto-delete queue.
        return new Queue(DELAYED_QUEUE_NAME);
    }

    /**
     * description: 延迟队列插件 [bindingAddOrderRepeat]
     * comment: 绑定
     *
     * @return org.springframework.amqp.core.Binding
     */
    @Bean
    Binding bindingAddOrderRepeat() {
        // noargs() finishes the binding because a custom exchange takes a generic binding builder.
        return BindingBuilder.bind(delayedQueue()).to(customExchange())
                .with(DELAY_PRESCRIPTION_ORDER_ROUTING_KEY).noargs();
    }

    @Bean(name = "ycjxQueue")
    public Queue ycjxQueue() {
        log.info("MQ初始化声明ycjxQueue...成功!");
        return new Queue(QUEUE_NAME_YCJX);
    }

    @Bean
    public Binding ycjxbinding() {
        log.info("MQ初始化声明ycjxbinding队列成功!");
        return BindingBuilder.bind(ycjxQueue()).to(exchange()).with(LISTEN_KEY_YCJX);
    }

    @Bean(name = "ychyQueue")
    public Queue ychyQueue() {
        log.info("MQ初始化声明ychyQueue...成功!");
        return new Queue(QUEUE_NAME_YCHY);
    }

    @Bean
    public Binding ychybinding() {
        log.info("MQ初始化声明ychybinding队列成功!");
        return BindingBuilder.bind(ychyQueue()).to(exchange()).with(LISTEN_KEY_YCHY);
    }


}
