/*
 * Declares the RabbitMQ topology and client beans for the IM service: one connection factory,
 * prototype RabbitTemplates built on it, and a listener-side converter. A durable topic exchange
 * feeds three queues by routing pattern. Two direct exchanges form a dead-letter chain in which
 * messages dead-lettered from queues B through J end up in queue A. A plugin-backed delayed
 * exchange routes by key into the audio queue, which DelayedAudioProcessReceiver consumes, and
 * into the send-message queue. Spring creates each @Bean once and declares the queues, exchanges
 * and bindings on the broker through the connection factory.
 */
package com.lordeza.im.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class RabbitMqConfig {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqConfig.class);


    /**
     * 延迟业务参数
     */
    public static final String DELAYED_QUEUE_NAME = "audio.delayed.order.test";
    /**
     * Delayed exchange shared by both delayed queues; only the routing key chooses which queue a
     * message reaches once its delay has passed.
     */
    public static final String EXCHANGE_NAME = "audio.delayed_exchange";
    public static final String DELAY_PRESCRIPTION_ORDER_ROUTING_KEY = "audio.delayed_order_routing_key";

    /**
     * 延迟发送消息队列：RabbitMqUtils.sendMessageDelayedOrder 发布到 EXCHANGE_NAME，
     * DelayedSendMessageProcessReceiver 监听
     */
    public static final String SEND_MESSAGE_DELAYED_QUEUE_NAME = "send.message.delayed.order";
    public static final String SEND_MESSAGE_DELAYED_ROUTING_KEY = "send.message.delayed_order_routing_key";

    /**
     * 业务通知队列
     */
    public static final String QUEUE_A = "ehos-im-queueA-new";
    public static final String QUEUE_B = "ehos-im-queueB-new";
    public static final String QUEUE_C = "ehos-im-queueC-new";
    public static final String QUEUE_D = "ehos-im-queueD-new";
    public static final String QUEUE_E = "ehos-im-queueE-new";
    public static final String QUEUE_F = "ehos-im-queueF-new";
    public static final String QUEUE_G = "ehos-im-queueG-new";
    public static final String QUEUE_H = "ehos-im-queueH-new";
    public static final String QUEUE_J = "ehos-im-queueJ-new";
    public static final String EXCHANGE_A = "ehos-im-exchangeA-new";
    public static final String EXCHANGE_B = "ehos-im-exchangeB-new";
    /**
     * RONGKEY does double duty: it binds queueA to exchangeA and queueB to exchangeB, and it is
     * the dead-letter routing key for queues C to J.
     */
    public static final String RONGKEY = "notifyKey-new";
    public static final String RONGKEY_C = "notifyKeyC-new";
    public static final String RONGKEY_D = "notifyKeyD-new";
    public static final String RONGKEY_E = "notifyKeyE-new";
    public static final String RONGKEY_F = "notifyKeyF-new";
    public static final String RONGKEY_G = "notifyKeyG-new";
    public static final String RONGKEY_H = "notifyKeyH-new";
    public static final String RONGKEY_J = "notifyKeyJ-new";
    /**
     * Queue argument that names the exchange receiving this queue's dead-lettered messages.
     */
    public static final String DECLARE_KEY = "x-dead-letter-exchange";

    //构建Topic exchange
    private String EXCHANGE = "ehos-im-topic";

    //构建queue name
    private String QUEUENAME = "ehos-im";

    //构建listening key
    private static final String LISTEN_KEY = "im.msg.#";


    /**
     * These four placeholders must resolve from configuration or the connection factory bean
     * cannot be built.
     */
    @Value("${spring.rabbitmq.host}")
    private String host;

    @Value("${spring.rabbitmq.port}")
    private int port;

    @Value("${spring.rabbitmq.username}")
    private String username;

    @Value("${spring.rabbitmq.password}")
    private String password;



    /**
     * 按配置的主机、端口和账号创建mq连接
     */
    @Bean(name = "connectionFactory")
    public ConnectionFactory connectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        // setAddresses takes a host:port string, so host must not already carry a port.
        connectionFactory.setAddresses(host + ":" + port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost("/");//virtualHost默认是/，也可以自行修改
        // With publisher confirms on, the broker acknowledges each publish back to the channel,
        // and RabbitTemplate can report those confirmations to a callback.
        connectionFactory.setPublisherConfirms(true);
        log.info("MQ\u521d\u59cb\u5316\u8fde\u63a5\u6210\u529f!");
        return connectionFactory;
    }

    /**
     * 手动进行声明rabbitTemplate
     */
    @Bean
    @Scope("prototype")
    public RabbitTemplate rabbitTemplate(){
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660erabbitTemplate\u6210\u529f!");
        // Inside a @Configuration class, calling connectionFactory() returns the singleton bean,
        // so every prototype template made here shares one connection factory while each injection
        // point gets its own template.
        return new RabbitTemplate(connectionFactory());
    }

    /**
     * 监听端消息转换：RabbitProduct 以java序列化发送RabbitInfo，反序列化需放行该类
     */
    @Bean
    public MessageConverter rabbitMessageConverter() {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // Java deserialization accepts only this one class name; a serialized payload of any other
        // class is rejected during conversion.
        converter.setAllowedListPatterns(Collections.singletonList("com.lordeza.im.rabbitmq.RabbitInfo"));
        return converter;
    }


    //定义topic类型exchange
    @Bean
    TopicExchange exchange() {
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660eexchange\u6210\u529f!");
        // Durable and not auto-deleted, so the exchange survives broker restarts and stays when no
        // queue is bound.
        return new TopicExchange(EXCHANGE, true, false);
    }

    //定义queue
    @Bean(name = "queue")
    public Queue queue() {
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660equeue\u6210\u529f!");
        // Durable queue. Its binding below uses "im.msg.#", where # matches zero or more
        // dot-separated words, so "im.msg" and "im.msg.text.send" both land here.
        return new Queue(QUEUENAME, true);
    }

    //绑定exchange、queue、以及listening key
    @Bean
    public Binding binding() {
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660ebinding\u961f\u5217\u6210\u529f!");
        return BindingBuilder.bind(queue())
                .to(exchange()).with(LISTEN_KEY);
    }

    //正常消费队列：ehos-im-queueA-new
    @Bean
    public Queue queueA() {
        // The single-argument constructor makes a durable, non-exclusive, non-auto-delete queue,
        // unlike queues B to J below.
        return new Queue(QUEUE_A);
    }

    //正常消费队列：ehos-im-queueB-new
    @Bean
    public Queue queueB() {
        // Without an x-dead-letter-routing-key, a message dead-lettered from queueB keeps its
        // original key. Published to exchangeB with notifyKey-new, it reaches exchangeA under that
        // same key and bindingA routes it to queueA.
        Map<String, Object> param = new HashMap<>();
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_B, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueC-new
    @Bean
    public Queue queueC() {
        // Queues C to J are non-durable and all dead-letter to exchangeA with key notifyKey-new.
        // For example, a message sent to exchangeB with notifyKeyC-new lands in queueC; if it is
        // dead-lettered there (for example rejected without requeue), it moves to queueA.
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_C, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueD-new
    @Bean
    public Queue queueD() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_D, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueE-new
    @Bean
    public Queue queueE() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_E, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueF-new
    @Bean
    public Queue queueF() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_F, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueG-new
    @Bean
    public Queue queueG() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_G, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueH-new
    @Bean
    public Queue queueH() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_H, false, false, false, param);
    }

    //正常消费队列：ehos-im-queueJ-new
    @Bean
    public Queue queueJ() {
        Map<String, Object> param = new HashMap<>();
        param.put("x-dead-letter-routing-key", RONGKEY);
        param.put(DECLARE_KEY, EXCHANGE_A);
        return new Queue(QUEUE_J, false, false, false, param);
    }

    //交换机exchangeA-new
    @Bean
    public DirectExchange exchangeA() {
        // Declared durable and not auto-deleted by the single-argument constructor; it serves only
        // as the dead-letter target bound to queueA.
        return new DirectExchange(EXCHANGE_A);
    }

    //交换机exchangeB-new
    @Bean
    public DirectExchange exchangeB() {
        return new DirectExchange(EXCHANGE_B);
    }

    //绑定A、路由：notifyKey-new
    @Bean
    public Binding bindingA(Queue queueA, DirectExchange exchangeA) {
        // Several Queue and DirectExchange beans exist, so these parameters are matched to beans
        // by name (queueA, exchangeA); renaming a parameter can break injection.
        return BindingBuilder.bind(queueA).to(exchangeA).with(RONGKEY);
    }

    //绑定B、路由：notifyKey-new
    @Bean
    public Binding bindingB(Queue queueB, DirectExchange exchangeB) {
        // queueB shares key notifyKey-new with queueA, but on exchangeB, which is what lets
        // dead-lettered messages keep that key and still reach queueA.
        return BindingBuilder.bind(queueB).to(exchangeB).with(RONGKEY);
    }

    //绑定C、路由：notifyKeyC-new
    @Bean
    public Binding bindingC(Queue queueC, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueC).to(exchangeB).with(RONGKEY_C);
    }

    //绑定D、路由：notifyKeyD-new
    @Bean
    public Binding bindingD(Queue queueD, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueD).to(exchangeB).with(RONGKEY_D);
    }

    //绑定E、路由：notifyKeyE-new
    @Bean
    public Binding bindingE(Queue queueE, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueE).to(exchangeB).with(RONGKEY_E);
    }

    //绑定F、路由：notifyKeyF-new
    @Bean
    public Binding bindingF(Queue queueF, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueF).to(exchangeB).with(RONGKEY_F);
    }

    //绑定G、路由：notifyKeyG-new
    @Bean
    public Binding bindingG(Queue queueG, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueG).to(exchangeB).with(RONGKEY_G);
    }

    //绑定H、路由：notifyKeyH-new
    @Bean
    public Binding bindingH(Queue queueH, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueH).to(exchangeB).with(RONGKEY_H);
    }

    //绑定J、路由：notifyKeyJ-new
    @Bean
    public Binding bindingJ(Queue queueJ, DirectExchange exchangeB) {
        return BindingBuilder.bind(queueJ).to(exchangeB).with(RONGKEY_J);
    }

    /*
     * 自定义延时消息交换机（x-delayed-message类型）
     * */
    @Bean
    CustomExchange customExchange() {
        Map<String, Object> args = new HashMap<>();
        args.put("x-delayed-type", "direct");
        // The x-delayed-message type needs the delayed-message plugin on the broker, which holds
        // each message until its x-delay header elapses. x-delayed-type direct means it is then
        // routed by exact key match. The broker refuses this declaration if the plugin is absent.
        return new CustomExchange(EXCHANGE_NAME, "x-delayed-message", true, false, args);
    }

    @Bean
    public Queue delayedQueue() {
        // Durable by default, so pending audio notices outlive a broker restart once the delayed
        // exchange releases them.
        return new Queue(DELAYED_QUEUE_NAME);
    }

    /**
     * 延迟队列绑定到延时交换机
     */
    @Bean
    Binding bindingAddOrderRepeat() {
        // Bindings to a CustomExchange end in an argument step; noargs() completes it with no
        // binding arguments.
        return BindingBuilder.bind(delayedQueue()).to(customExchange()).with(DELAY_PRESCRIPTION_ORDER_ROUTING_KEY).noargs();
    }

    @Bean
    public Queue sendMessageDelayedQueue() {
        return new Queue(SEND_MESSAGE_DELAYED_QUEUE_NAME);
    }

    /**
     * 延迟发送消息队列绑定到延时交换机
     */
    @Bean
    Binding bindingSendMessageDelayed() {
        // Same delayed exchange as the audio binding, with a different exact key, so the two kinds
        // of delayed messages never cross queues.
        return BindingBuilder.bind(sendMessageDelayedQueue()).to(customExchange()).with(SEND_MESSAGE_DELAYED_ROUTING_KEY).noargs();
    }



    /**
     * No wildcard here: only messages published to the topic exchange with exactly "video.ycjx"
     * reach this queue.
     */
    private static final String LISTEN_KEY_YCJX = "video.ycjx";
    private static final String QUEUE_NAME_YCJX = "ehos-im-ycjx";

    //定义queue
    @Bean(name = "ycjxQueue")
    public Queue ycjxQueue(){
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660eycjxQueue...\u6210\u529f!");
        return new Queue(QUEUE_NAME_YCJX);
    }
    
    //绑定exchange、queue、以及listening key
    @Bean
    public Binding ycjxbinding() {
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660eycjxbinding\u961f\u5217\u6210\u529f!");
        // Bound to the same topic exchange as the im.msg queue; "video.ycjx" does not match
        // "im.msg.#", so the two queues do not receive each other's messages.
        return BindingBuilder.bind(ycjxQueue())
                .to(exchange()).with(LISTEN_KEY_YCJX);
    }

    private static final String LISTEN_KEY_YCHY = "video.ychy";
    private static final String QUEUE_NAME_YCHY = "ehos-im-ychy";

    //定义queue
    @Bean(name = "ychyQueue")
    public Queue ychyQueue(){
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660eychyQueue...\u6210\u529f!");
        return new Queue(QUEUE_NAME_YCHY);
    }

    //绑定exchange、queue、以及listening key
    @Bean
    public Binding ychybinding() {
        log.info("MQ\u521d\u59cb\u5316\u58f0\u660eychybinding\u961f\u5217\u6210\u529f!");
        // Exact key "video.ychy" on the shared topic exchange, kept apart from the ycjx queue by
        // the differing last word.
        return BindingBuilder.bind(ychyQueue())
                .to(exchange()).with(LISTEN_KEY_YCHY);
    }

}
