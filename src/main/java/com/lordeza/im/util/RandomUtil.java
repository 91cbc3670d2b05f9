package com.lordeza.im.util;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Random number tools
 *
 */
public class RandomUtil {

    private RandomUtil(){}
    private static final Logger log = LoggerFactory.getLogger(RandomUtil.class);
    private static Random random = new SecureRandom();

    /**
     * Return random number in interval[min, max],include min max
     * @param min
     * @param max
     * @return
     */
    public static int getMin2MaxBetweenRandom(Integer min, Integer max) {
        // Requires max >= min, else nextInt throws; min 3, max 5 gives nextInt(3) + 3, a value
        // from 3 to 5.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * return 8 lengths random string
     * @return
     */
    public static String getRandom8Length() {
        return RandomStringUtils.random(8, "abcdefghijklmnopqrstuvwxyz1234567890");
    }

}
