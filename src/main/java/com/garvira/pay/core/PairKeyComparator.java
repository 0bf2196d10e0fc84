/*
 * Orders string pairs by their first element only. Equal keys compare as equal whatever their
 * values, and a null key throws.
 */
package com.garvira.pay.core;

import android.util.Pair;

import java.util.Comparator;

/**
 * 按key排序签名参数.
 */
public class PairKeyComparator implements Comparator<Pair<String, String>> {

    @Override
    public int compare(Pair<String, String> p1, Pair<String, String> p2) {
        return p1.first.compareTo(p2.first);
    }
}
