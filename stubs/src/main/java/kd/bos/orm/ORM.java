package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's ORM: hands out long ids, never the same one twice.
 */
public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }
}
