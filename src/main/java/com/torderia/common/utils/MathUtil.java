/*
 * Random integer helper over one shared Random.
 */
package com.torderia.common.utils;

import java.util.Random;

/**
 * 数学工具
 */
public class MathUtil {

    private static final Random random = new Random();

    /**
     * min 到 max 之间的随机整数，包含两端
     */
    public static int getNumberBetween(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max - min, so min 3 and max 5 yield 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }
}
