package com.mivaria.operate;

public abstract class ExpiringCache<T> {
    public static final int DEFAULT_EXPIRE_MS = 30000;

    public final long expireMillis;
    public volatile T cache;
    public long storedAt;

    public ExpiringCache(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    /**
     * storedAt is set by refresh. Left at 0, the entry counts as expired at once.
     */
    public boolean isExpired() {
        return cache == null || System.currentTimeMillis() - storedAt > expireMillis;
    }

    public void clear() {
        cache = null;
    }

    public abstract T load();

    /**
     * Returns the stored value, loading it again once expired.
     */
    public T getCached() {
        T value = cache;
        return isExpired() ? refresh() : value;
    }

    public T refresh() {
        T value = load();
        cache = value;
        storedAt = System.currentTimeMillis();
        return value;
    }
}
