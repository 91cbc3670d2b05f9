package com.lordeza.im.common;

/**
 * Per-message TTLs (milliseconds) of the business-callback retry chain. RabbitConsumer publishes a
 * failed callback to the next delay queue with the next TTL and, when the message comes back
 * dead-lettered, recognises the stage by the x-death original-expiration, which is the TTL as text.
 * So each value must print differently, and ZERO_TIMES must print as "0", the consumer's default
 * for a first delivery (no x-death header).
 */
public final class RetryCountConstant {

    /** 首次投递，无延迟 */
    public static final Integer ZERO_TIMES = 0;

    /** 第一次重试：15秒后 */
    public static final Integer ONE_TIMES = 15 * 1000;

    /** 第二次重试：30秒后 */
    public static final Integer TWO_TIMES = 30 * 1000;

    /** 第三次重试：1分钟后 */
    public static final Integer THREE_TIMES = 60 * 1000;

    /** 第四次重试：3分钟后 */
    public static final Integer FOUR_TIMES = 3 * 60 * 1000;

    /** 第五次重试：10分钟后 */
    public static final Integer FIVE_TIMES = 10 * 60 * 1000;

    /** 第六次重试：20分钟后 */
    public static final Integer SIX_TIMES = 20 * 60 * 1000;

    /** 第七次重试：30分钟后 */
    public static final Integer SEVEN_TIMES = 30 * 60 * 1000;

    /** 第八次重试：1小时后，失败后记录失败日志 */
    public static final Integer EIGHT_TIMES = 60 * 60 * 1000;

    private RetryCountConstant() {
    }
}
