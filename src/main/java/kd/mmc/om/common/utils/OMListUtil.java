/*
 * Splits a list, in order, into consecutive slices of at most a given size.
 */
package kd.mmc.om.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具类
 */
public class OMListUtil {

    /**
     * 按顺序把集合切分为若干个子集合，每个至多size个元素
     *
     * @param size 子集合的最大元素个数
     * @param list 待切分的集合
     * @return 子集合列表，空集合返回空列表
     */
    public static <T> List<List<T>> getSubList(int size, List<T> list) {
        // size must be positive: 0 throws ArithmeticException here, even for an empty list.
        List<List<T>> subLists = new ArrayList<>(list.size() / size + 1);
        for (int start = 0; start < list.size(); start += size) {
            // Each slice is copied, so it is not tied to the source list. 1200 items split by 500
            // give slices of 500, 500 and 200.
            subLists.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return subLists;
    }
}
