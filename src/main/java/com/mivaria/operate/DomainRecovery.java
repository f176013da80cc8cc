package com.mivaria.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.support.Device;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps each registered host to a group of fallback hosts. Each group uses one host at a time,
 * starting with index 0. Once the host in use collects BREAK_THRESHOLD matching reports, the group
 * moves to its next host. A restore time is written to RECORD_FILE_NAME so the switch survives a
 * restart.
 */
public class DomainRecovery {

    public static final String RECORD_FILE_NAME = "recovery_record.properties";

    // 错误码阈值
    public static final int ERROR_THRESHOLD = 400;

    // 恢复码阈值
    public static final int RESTORE_THRESHOLD = -12;

    // Domain group list
    public DomainCycle[] domains;

    // Record the restoration time of the switched domain
    public RecordStore store;

    // Listener of domain change
    public DomainChangeListener listener;

    // Host mapped to its group index and host index
    public final Map<String, Index> indexByHost = new ConcurrentHashMap<>();

    // Lock for record store access
    public final ReentrantLock lock = new ReentrantLock(true);

    // Handler for restore
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Register for domain recovery matrix.
     *
     * @param domains   fallback url group
     */
    public void register(String[][] domains, String[] checkAPI, String file,
                         @NonNull DomainChangeListener listener) {
        // The store must be assigned before any DomainCycle is built, because a cycle constructor
        // may call store.saveEntry.
        this.listener = listener;
        File recordFile = new File(file, RECORD_FILE_NAME);
        FileUtils.createFile(recordFile);
        store = new RecordStore(recordFile.getAbsolutePath());
        this.domains = new DomainCycle[domains.length];
        // loadEntries drops entries whose time has already passed, so only unexpired switches can
        // make a non-first host current again.
        Map<String, Long> historyState = store.loadEntries();
        for (int i = 0, l = domains.length; i < l; i++) {
            String[] hosts = domains[i];
            // checkAPI may be shorter than domains. Groups without an entry get null, which
            // disables timed restore; such a group is restored lazily by isRestoreDue on lookup.
            String api = checkAPI.length > i ? checkAPI[i] : null;
            this.domains[i] = new DomainCycle(hosts, api, historyState);
            // If a host appears twice, the later put wins, so its last group and index are the
            // ones used.
            for (int j = 0; j < hosts.length; j++) {
                indexByHost.put(hosts[j], new Index(i, j));
            }
        }
        log("[DomainRecovery] domain registered: %s\n", indexByHost);
    }

    /**
     * Report a failed request whose status code reaches the error threshold.
     *
     * @param url        failed url.
     * @param statusCode failed status code.
     */
    public void reportSuccess(String url, int statusCode) {
        // Only codes at or above 400 count toward breaking the host. For example, 404 counts and
        // 200 does not.
        report(url, statusCode, new ItemMatcher<Integer>() {

            @Override
            public boolean test(Integer integer) {
                return integer >= ERROR_THRESHOLD;
            }
        });
    }

    /**
     * Report a failed request whose status code is below the restore threshold.
     *
     * @param url        failed url.
     * @param statusCode failed status code.
     */
    public void reportFailure(String url, int statusCode) {
        // Only codes strictly below -12 count. For example, -13 counts and -12 does not.
        report(url, statusCode, new ItemMatcher<Integer>() {

            @Override
            public boolean test(Integer integer) {
                return integer < RESTORE_THRESHOLD;
            }
        });
    }

    /**
     * Recover url with a more reliable domain, usually called when domain referenced
     * that have been marked as broken domain.
     * According to the request for the url, here is to obtain the address after the
     * domain of the port is replaced.
     * For example:
     * If the host in url is marked as broken, then replacing with other domain name from
     * same group that the host belongs to, and return a new url.
     * If the host in url is not marked as broken or no more fallback, then return the url unchanged.
     *
     * @param url request url of domain
     * @return a new url with reliable domain, or that unchanged.
     */
    public String recoverUrl(String url) {
        // Return origin url if not ready
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }
        String host = getHost(url);
        // Return origin url if url is invalid
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }
        // Return origin url if host not registered
        Index yIndex = getIndex(host);
        if (yIndex == null) {
            return url;
        }
        DomainCycle cycle = domains[yIndex.groupIndex];
        // This is read before isRestoreDue, which may reset usingIndex to 0. That way the entry
        // removed from the store belongs to the host that was in use.
        DomainHost usingHost = cycle.getCurrent();
        // Deal with the case that when the cycle restored due but
        // domain not changed according to report
        if (cycle.isRestoreDue()) {
            // Restore domain rightly
            store.removeEntry(usingHost.host);
            log("[DomainRecovery] restore domain directly: %s(%s)\n", usingHost.host, url);
        }
        // Return origin url if url host not broken
        String usingDomain = cycle.getCurrent().host;
        if (usingDomain.equals(host)) {
            return url;
        }
        // Replace domain with new one and return
        String newUrl = url.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(usingDomain));
        log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, newUrl);
        return newUrl;
    }

    /**
     * Parse the host from url, and return it if the url is valid.
     * If the url is invalid, null return.
     *
     * @param url request url
     * @return host parsed from url, or null if url is invalid.
     */
    public String getHost(String url) {
        // A null url throws inside the try and yields null. Strings starting with "http" are
        // parsed as URLs. Other strings containing a dot are taken as the host itself.
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            }
            if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get and parse host index from host list
     *
     * @param host host of domain
     * @return Group index and host index of list which host maps,
     * if domain host not found, null returned.
     */
    public Index getIndex(String host) {
        return indexByHost.get(host);
    }

    /**
     * Report failed event.
     *
     * @param url        String, request url.
     * @param statusCode int, status code of response
     * @param matcher    ItemMatcher, to determine whether domain fallback
     *                   should be triggered.
     */
    public final void report(String url, int statusCode, ItemMatcher<Integer> matcher) {
        // Leave if not initialized
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }
        // Leave if no net work
        if (Device.isNetworkUnavailable()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }
        // Leave if url invalid.
        String host = getHost(url);
        if (host == null) {
            return;
        }
        // Leave if status code not satisfy
        if (!matcher.test(statusCode)) {
            return;
        }
        // Leave if host not registered with fallback
        Index yIndex = getIndex(host);
        if (yIndex == null) {
            return;
        }
        // Mark domain as broken
        DomainCycle cycle = domains[yIndex.groupIndex];
        // Check if host is current using host
        if (cycle.usingIndex != yIndex.hostIndex) {
            log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }
        DomainHost usingHost = cycle.getDomain(yIndex.hostIndex);
        usingHost.markBroken();
        // Trigger domain change
        log("[DomainRecovery] report url: %s(%s), %d\n", url, host, statusCode);
        // With BREAK_THRESHOLD 3, the third matching report switches the domain. switchDomain then
        // clears the old host's count.
        if (usingHost.isBroken()) {
            // Switch to next domain
            DomainHost object = cycle.switchDomain();
            listener.onChanged(host, object.host);
        }
    }

    public final boolean isNotReady() {
        return domains == null || store == null;
    }

    /**
     * The body is empty, so log calls only evaluate their arguments.
     */
    public final void log(String format, Object... args) {
    }

    public static class Index {
        // domain group index
        public int groupIndex;
        // host index in domain group
        public int hostIndex;

        public Index(int i, int j) {
            groupIndex = i;
            hostIndex = j;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{" +
                    "i=" + groupIndex +
                    ", j=" + hostIndex +
                    '}';
        }
    }

    /**
     * brokenCount has no time window. Matching reports spread over any period add up until reset.
     */
    public static class DomainHost {
        public static final int BREAK_THRESHOLD = 3;
        public final String host;
        public final int threshold;
        public int brokenCount;

        public DomainHost(String host) {
            this.host = host;
            this.threshold = BREAK_THRESHOLD;
            this.brokenCount = 0;
        }

        /**
         * Mark domain as broken.
         */
        public void markBroken() {
            brokenCount++;
            // This prints to standard output whether or not log produces anything.
            System.out.printf("Domain broken: %s, %d\n", host, brokenCount);
        }

        /**
         * @return true if broken too many times, false if not.
         */
        public boolean isBroken() {
            return brokenCount >= threshold;
        }

        /**
         * Reset this domain host state
         */
        public void reset() {
            brokenCount = 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "[" +
                    "" + host + '\'' +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + brokenCount +
                    ']';
        }
    }

    /**
     * An inner class, so it uses the enclosing store, handler and log.
     */
    public class DomainCycle {
        /**
         * 1000 * 60 * 60 = 3,600,000 ms, one hour.
         */
        public static final long RESTORE_DELAY_MS = 1000 * 60 * 60;
        public final DomainHost[] hosts;
        public final String checkApi;
        public Runnable restoreTask;
        public int usingIndex = 0;
        /**
         * Long.MAX_VALUE means no restore is pending.
         */
        public long restoreAt = Long.MAX_VALUE;
        public boolean restored = false;
        public final DomainRecovery owner;

        public DomainCycle(String[] hosts, String checkAPI, Map<String, Long> historyState) {
            owner = DomainRecovery.this;
            this.hosts = new DomainHost[hosts.length];
            this.checkApi = checkAPI;
            for (int i = 0, l = hosts.length; i < l; i++) {
                String host = hosts[i];
                this.hosts[i] = new DomainHost(host);
                // Index 0 is never restored from history. If several hosts of one group have
                // entries, the last one listed becomes current.
                if (i != 0 && historyState.containsKey(host)) {
                    // 当前使用的域名
                    usingIndex = i;
                    // 尝试获取重置时间
                    Long aLong = historyState.get(host);
                    if (aLong != null) {
                        // 设置还原时间
                        restoreAt = aLong;
                        // 设置还原通知
                        scheduleRestore(aLong - System.currentTimeMillis());
                    } else {
                        // 设置还原时间
                        restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
                        // 设置还原通知
                        scheduleRestore(RESTORE_DELAY_MS);
                        // 更新还原时间
                        store.saveEntry(host, restoreAt);
                    }
                }
            }
        }

        /**
         * Switch to next domain
         *
         * @return the domain host now in use.
         */
        public DomainHost switchDomain() {
            // Wraps around. With 3 hosts, index 2 moves to 0. When it wraps to 0, the entry is
            // still written for the first host, the constructor skips that entry, and
            // scheduleRestore does nothing.
            DomainHost object = hosts[usingIndex];
            object.reset();
            usingIndex = (++usingIndex) % hosts.length;
            DomainHost current = hosts[usingIndex];
            restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
            store.replaceEntry(object.host, current.host, restoreAt);
            scheduleRestore(RESTORE_DELAY_MS);
            log("[DomainRecovery] domain changed '%s' -> '%s'\n", object.host, current.host);
            return current;
        }

        /**
         * Check if first domain should be restored immediately.
         */
        public boolean isRestoreDue() {
            // Only groups without checkApi restore here. They never get a timer, so the first
            // lookup after restoreAt moves them back to index 0.
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                // 恢复域名
                resetDomain();
                return true;
            }
            return false;
        }

        /**
         * Return domain host at the given index in this group.
         */
        public DomainHost getDomain(int x) {
            return hosts[x];
        }

        /**
         * Get current using domain host.
         */
        public DomainHost getCurrent() {
            return hosts[usingIndex];
        }

        /**
         * Clears only the cycle state and the handler task. The store entry and brokenCount are
         * left as they are.
         */
        public final void resetDomain() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        public void scheduleRestore(long delay) {
            // Nothing is scheduled without a check API or while the first host is in use.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }
            log("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);
            // 如果有就移除任务
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }
            // 重新生成任务
            restoreTask = new RestoreTask(this);
            // 稍后执行任务
            handler.postDelayed(restoreTask, delay);
        }

        /**
         * Runs the check on an executor thread instead of the main looper.
         */
        public void scheduleJavaRestore(long delay) {
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }
            log("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);
            restoreTask = new Runnable() {
                @Override
                public void run() {
                    String currentDomain = getCurrent().host;
                    // 检查当前使用的域名
                    log("[DomainCycle java] check primary domain use %s\n", checkApi);
                    URLConnection urlConnection = null;
                    InputStream inputStream = null;
                    try {
                        URL url = new URL(checkApi);
                        urlConnection = url.openConnection();
                        urlConnection.setRequestProperty("accept", "*/*");
                        urlConnection.setRequestProperty("connection", "Keep-Alive");
                        urlConnection.setRequestProperty("user-agent",
                                "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlConnection.connect();
                        inputStream = urlConnection.getInputStream();
                        // Reading into a zero-length array returns 0. So when available() reports
                        // nothing, the domain is extended rather than reset.
                        byte[] bytes = new byte[inputStream.available()];
                        // 如果API第一次没有被标记过
                        if (!restored) {
                            restored = true;
                            extendDomain();
                            return;
                        }
                        // 如果API已经使用过
                        int read = inputStream.read(bytes);
                        if (read != 0) {
                            // 恢复重置
                            resetDomain();
                            // 恢复通知
                            log("[DomainCycle java] restored '%s'->'%s' after check",
                                    currentDomain, getCurrent().host);
                        } else {
                            // 延长当前使用域名
                            extendDomain();
                        }
                    } catch (Exception e) {
                        // A failed check schedules another check after the usual delay.
                        e.printStackTrace();
                        scheduleJavaRestore(RESTORE_DELAY_MS);
                    } finally {
                        MiscUtils.closeQuietly(inputStream);
                        if (urlConnection instanceof HttpURLConnection) {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }
                    }
                }

                public final void extendDomain() {
                    final String host = getCurrent().host;
                    restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
                    log("[DomainCycle java] extend domain %s to %s\n", host, restoreAt);
                    store.saveEntry(host, restoreAt);
                    scheduleJavaRestore(RESTORE_DELAY_MS);
                }
            };
            ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor();
            scheduledThreadPool.schedule(restoreTask, delay, TimeUnit.MILLISECONDS);
            scheduledThreadPool.shutdown();
        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(hosts) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    /**
     * Keys are hosts and values are restore times in epoch milliseconds, stored as decimal
     * strings. If the file is unreadable, properties stays null and every method does nothing.
     */
    public class RecordStore {
        public Properties properties;
        public final String path;

        public RecordStore(String path) {
            this.path = path;
            File file = new File(path);
            if (FileUtils.isReadable(file)) {
                this.properties = PropertyStore.loadProperties(file);
            }
        }

        public Map<String, Long> loadEntries() {
            Map<String, Long> result = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return result;
            }
            lock.lock();
            try {
                // Iterate over a copy, expired entries are removed from the properties
                for (Object obj : new ArrayList<>(properties.keySet())) {
                    String strState = (String) properties.get(obj);
                    if (strState == null) {
                        continue;
                    }
                    try {
                        long state = Long.parseLong(strState);
                        if (state < System.currentTimeMillis()) {
                            // 如果已经过期
                            removeEntry(obj);
                        } else {
                            // 如果没过期
                            result.put((String) obj, state);
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                lock.unlock();
            }
            return result;
        }

        public void removeEntry(Object key) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(key);
                    PropertyStore.saveProperties(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        public void replaceEntry(String oldKey, String newKey, long value) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(oldKey);
                    properties.put(newKey, String.valueOf(value));
                    PropertyStore.saveProperties(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        public void saveEntry(String domain, long value) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.put(domain, String.valueOf(value));
                    PropertyStore.saveProperties(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        public final boolean isLoaded() {
            return properties != null;
        }
    }

    public interface DomainChangeListener {
        /**
         * object is the host that broke; domain is the host now in use.
         */
        void onChanged(String object, String domain);
    }
}
