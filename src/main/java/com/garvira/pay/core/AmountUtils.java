/*
 * Adds or subtracts decimal strings exactly with BigDecimal and converts to double only at the
 * end. For example, add("0.1", "0.2") gives 0.3.
 */
package com.garvira.pay.core;

import java.math.BigDecimal;

/**
 * 金额的精确加减（十进制字符串）.
 */
public class AmountUtils {

    public static double add(String v1, String v2) {
        return new BigDecimal(v1).add(new BigDecimal(v2)).doubleValue();
    }

    public static double subtract(String v1, String v2) {
        return new BigDecimal(v1).subtract(new BigDecimal(v2)).doubleValue();
    }
}
