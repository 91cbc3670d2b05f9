package com.lordeza.im.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis access over Spring's StringRedisTemplate.
 * <ul>
 * <li>Plain values: a String or a number is stored as its text (so counters work with incr), any other
 * object as fastjson JSON; get returns the stored text as a String.</li>
 * <li>Lists: every element is stored as fastjson JSON; lGet parses each element back, so an object
 * comes back as a JSONObject (which JSON.toJSONString writes out again as the same object).</li>
 * </ul>
 * Times are in seconds.
 */
@Component
public class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    private final StringRedisTemplate redisTemplate;

    @Autowired
    public RedisUtil(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 判断key是否存在
     */
    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    /**
     * 删除一个或多个key
     */
    public void del(String... keys) {
        if (keys == null || keys.length == 0) {
            return;
        }
        redisTemplate.delete(Arrays.asList(keys));
    }

    /**
     * 获取值，不存在时为null
     */
    public Object get(String key) {
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    /**
     * 设置值
     */
    public boolean set(String key, Object value) {
        redisTemplate.opsForValue().set(key, toText(value));
        return true;
    }

    /**
     * 设置值并设置过期时间(秒)，time<=0 时不过期
     */
    public boolean set(String key, Object value, long time) {
        if (time > 0) {
            redisTemplate.opsForValue().set(key, toText(value), time, TimeUnit.SECONDS);
        } else {
            set(key, value);
        }
        return true;
    }

    /**
     * 递增 delta，返回递增后的值
     */
    public Long incr(String key, long delta) {
        return redisTemplate.opsForValue().increment(key, delta);
    }

    /**
     * Next number of the counter key, one above the last one handed out. A missing key starts from
     * start (a table's current maximum, null when it is empty); every call adds one atomically, so
     * concurrent callers get distinct numbers.
     */
    public Long incrFrom(String key, Long start) {
        redisTemplate.opsForValue().setIfAbsent(key, String.valueOf(start == null ? 0L : start));
        return incr(key, 1L);
    }

    /**
     * 获取list在 [start, end] 的元素，0 到 -1 为全部；key不存在时为空list
     */
    public List<Object> lGet(String key, long start, long end) {
        List<String> values = redisTemplate.opsForList().range(key, start, end);
        List<Object> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (String value : values) {
            result.add(fromJson(value));
        }
        return result;
    }

    /**
     * list长度
     */
    public long lGetListSize(String key) {
        Long size = redisTemplate.opsForList().size(key);
        return size == null ? 0L : size;
    }

    /**
     * 在list尾部追加一个元素
     */
    public boolean lSet(String key, Object value) {
        redisTemplate.opsForList().rightPush(key, JSON.toJSONString(value));
        return true;
    }

    /**
     * 在list尾部追加一个元素，并设置list的过期时间(秒)
     */
    public boolean lSet(String key, Object value, long time) {
        lSet(key, value);
        if (time > 0) {
            redisTemplate.expire(key, time, TimeUnit.SECONDS);
        }
        return true;
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSON.toJSONString(value);
    }

    private static Object fromJson(String text) {
        try {
            return JSON.parse(text);
        } catch (Exception e) {
            // an element not written by lSet: hand back its text
            log.warn("redis list元素不是JSON,按字符串返回:{}", text);
            return text;
        }
    }
}
