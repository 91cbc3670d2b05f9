/*
 * Releases a Redisson lock only if the calling thread holds it, otherwise just logging.
 */
package com.lordeza.im.util;

import org.redisson.api.RLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedissonUtil {
    private static final Logger log = LoggerFactory.getLogger(RedissonUtil.class);

    /**
     * 解锁
     */
    public static void unRedisLock(RLock lock) {
        if(lock != null){
            // Redisson throws when unlocking a lock this thread does not hold, so that case is
            // only logged.
            if (!lock.isHeldByCurrentThread()) {
                log.info("redis超时自动释放锁!");
            }else{
                log.info("逻辑执行完成主动释放锁：{}",lock.getName());
                lock.unlock();
            }
        }else {
            log.info("lock对象为空!");
        }
    }

}
