/*
 * Groups the push module's client parameter names, message types, preference and setting keys,
 * message field names, intent actions, default values and fixed ids into nested classes. The code
 * here only holds values that other push code reads; it has no behaviour. The key strings are used
 * verbatim, so renaming one stops lookups of anything already stored or sent under the old string
 * from matching.
 */
package com.mivaria.operate;

import java.util.HashSet;
import java.util.Set;

/**
 * @brief 推送模块用到的一些静态量
 */
public class PushConstants {
    /**
     * Names of the client parameters. Each constant's value is the exact key string, so both sides
     * of a lookup must use these constants rather than literals.
     */
    public static class ClientParams {
        public static final String KEY_APP_ID = "appId";
        public static final String KEY_APP_SECRET = "appSecret";
        public static final String KEY_UID = "uid";
        public static final String KEY_TOKEN = "token";
        public static final String KEY_CLIENT_ID = "clientId";
        public static final String KEY_ENV = "env";
        public static final String KEY_DEBUGGABLE = "debuggable";
    }

    /**
     * The three message types have distinct ints 1, 2 and 3. The PREF_ strings pair a message info
     * name with an id key for the private and broadcast types; the group type has only an info
     * name.
     */
    public static class MessageConstants{
        public static final int MSG_TYPE_PRIVATE = 1;
        public static final int MSG_TYPE_GROUP = 2;
        public static final int MSG_TYPE_BROADCAST = 3;
        public static final String PREF_PRIVATE_MSG_INFO = "PRIVATE_MSG_INFO";
        public static final String PREF_PRIVATE_MSG_ID_KEY = "PRIVATE_MSG_ID_KEY";
        public static final String PREF_GROUP_MSG_INFO = "GROUP_MSG_INFO";
        public static final String PREF_BROADCAST_MSG_INFO = "BROADCAST_MSG_INFO";
        public static final String PREF_BROADCAST_MSG_ID_KEY = "BROADCAST_MSG_ID_KEY";
    }

    /**
     * Setting keys fall into two styles. Camel-case names such as "logEnabled" stand beside
     * upper-case names ending in "_KEY", and KEY_STORAGE_MAX_NUM uses snake case. Each string must
     * stay unique so that two settings never share a key.
     */
    public static class SettingKeys{
        public static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";
        public static final String KEY_LOG_ENABLED = "logEnabled";
        public static final String KEY_LOG_LEVEL = "logLevel";
        public static final String KEY_REPORT_INTERVAL = "reportInterval";
        public static final String KEY_REPORT_LIMIT = "reportLimit";
        public static final String KEY_STORAGE_MAX_NUM = "storage_max_num";
        public static final String KEY_REPORT_COMPRESS_ENABLED = "reportCompressEnabled";
        public static final String KEY_REPORT_COMPRESS_MIN_BYTES = "reportCompressMinBytes";
        public static final String KEY_RECEIPT_ENABLED = "receiptEnabled";
        public static final String KEY_REPORT_OFFLINE_ENABLED = "reportOfflineEnabled";

        /**
         * Upper-case key whose value ends in "_KEY", like the CONFIG keys below it.
         */
        public static final String KEY_GLOBAL_PERSIST = "GLOBAL_PERSIST_KEY";

        /**
         * The CONFIG keys below all begin with "CONFIG_" and end with "_KEY", which keeps them
         * apart from the camel-case keys above.
         */
        public static final String PREF_CONFIG_INFO = "CONFIG_INFO";
        public static final String KEY_CONFIG_EXIST = "CONFIG_EXIST_KEY";
        public static final String KEY_CONFIG_NODES = "CONFIG_NODES_KEY";
        public static final String KEY_CONFIG_RETRY_MIN_DELAY = "CONFIG_RETRY_MIN_DELAY_KEY";
        public static final String KEY_CONFIG_RETRY_MAX_DELAY = "CONFIG_RETRY_MAX_DELAY_KEY";
        public static final String KEY_CONFIG_RETRY_BASE_DELAY = "CONFIG_RETRY_BASE_DELAY_KEY";
        public static final String KEY_CONFIG_RETRY_FACTOR = "CONFIG_RETRY_FACTOR_KEY";
        public static final String KEY_CONFIG_RETRY_JITTER = "CONFIG_RETRY_JITTER_KEY";
        public static final String KEY_CONFIG_HEARTBEAT = "CONFIG_HEARTBEAT_KEY";
        public static final String KEY_CONFIG_HEARTBEAT_MAX = "CONFIG_HEARTBEAT_MAX_KEY";
        public static final String KEY_CONFIG_HEARTBEAT_STEP = "CONFIG_HEARTBEAT_STEP_KEY";
        public static final String KEY_CONFIG_LAST_UPDATE_TIME = "CONFIG_LAST_UPDATE_TIME_KEY";
        public static final String KEY_CONFIG_CACHE_MAX_AGE = "CONFIG_CACHE_MAX_AGE_KEY";
        public static final String KEY_CONFIG_SYNC_OFFLINE_MESSAGE = "CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY";

        public static final String KEY_CONFIG_REPORT_ENABLED = "CONFIG_IS_REPORT_ENABLED_KEY";
        public static final String KEY_CONFIG_REPORT_EXCLUDE_FIELDS = "CONFIG_REPORT_EXCLUDE_FIELDS_KEY";
        public static final String KEY_CONFIG_REPORT_OFFLINE_ENABLED = "CONFIG_REPORT_OFFLINE_ENABLED_KEY";

        public static final String KEY_CONFIG_REPORT_RUNTIME_LOG_ENABLED = "CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY";
        public static final String KEY_CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL = "CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY";
        public static final String KEY_CONFIG_REPORT_RUNTIME_LOG_INTERVAL = "CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY";
        public static final String KEY_CONFIG_REPORT_RUNTIME_LOG_LIMIT = "CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY";
        public static final String KEY_CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED =
                "CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY";
        public static final String KEY_CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES =
                "CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY";

        public static final String KEY_CONFIG_SERVICE_STATUS ="CONFIG_SERVICE_STATUS_KEY";

        /**
         * The defaults below are plain values. Their units can be read only where a name states
         * one, as in DEFAULT_REPORT_INTERVAL_SECONDS.
         */
        public static final long DEFAULT_TIME_MILLIS = 0L;
        public static final int DEFAULT_LOG_LEVEL = 0;
        public static final int DEFAULT_RETRY_COUNT = 3;
        public static final int DEFAULT_LOG_ENABLED = 1;
        /**
         * 5 * 60 gives 300 seconds, that is, five minutes.
         */
        public static final int DEFAULT_REPORT_INTERVAL_SECONDS = 5 * 60;
        public static final int DEFAULT_RETRY_MAX_COUNT = 3;

        /**
         * float defaults; the heartbeat values below are doubles, with MIN 60 lower than MAX 240.
         */
        public static final float DEFAULT_RETRY_FACTOR = 1.8f;
        public static final float DEFAULT_RETRY_JITTER = 0.3f;
        public static final double DEFAULT_HEARTBEAT_MAX = 240;
        public static final double DEFAULT_HEARTBEAT_MIN = 60;
        public static final double DEFAULT_HEARTBEAT_STEP = 2;
        public static final boolean DEFAULT_REPORT_COMPRESS_ENABLED = false;

        /**
         * Unlike the other constants, this is a mutable HashSet shared by every reader. Adding to
         * it changes the default everywhere for the life of the process.
         */
        public static final Set<String> DEFAULT_EXCLUDE_FIELDS = new HashSet<>();
        public static final boolean DEFAULT_REPORT_OFFLINE_ENABLED = false;


        // runtime log
        public static final int DEFAULT_RUNTIME_LOG_LEVEL = 1;
        /**
         * 10 * 1000 gives 10000; unlike Limits.TIMEOUT_MILLIS, the name states no unit.
         */
        public static final int DEFAULT_RUNTIME_LOG_INTERVAL = 10 * 1000;
        public static final int DEFAULT_RUNTIME_LOG_LIMIT = 100;
        public static final boolean DEFAULT_RUNTIME_LOG_COMPRESS_ENABLED = false;
        public static final int DEFAULT_RUNTIME_LOG_COMPRESS_MIN_BYTES = 1024;


        public static final int DEFAULT_CACHE_MAX_NUM = 500;
        public static final boolean DEFAULT_RECEIPT_ENABLED = false;


        /**
         * The three statuses use the distinct values 0, 1 and 2, so a stored int maps back to
         * exactly one of them.
         */
        public static final int SERVICE_STATUS_STOPPED = 0;
        public static final int SERVICE_STATUS_RUNNING = 1;
        public static final int SERVICE_STATUS_PAUSED = 2;

        public static final boolean DEFAULT_SYNC_OFFLINE_ENABLED = false;
        public static final int DEFAULT_CACHE_MAX_AGE = 10;
    }

    /**
     * Field names of the message JSON. They must match what the sending side writes, because
     * lookups are by these exact strings.
     */
    public static class MessageFields{
        public static final String MSG_FIELD_ID = "id";
        public static final String MSG_FIELD_TIME = "time";
        public static final String MSG_FIELD_FROM = "from";
        public static final String MSG_FIELD_TO = "to";
        public static final String MSG_FIELD_SUB_PUSH = "sub_push";
        public static final String MSG_FIELD_NOTIFIES = "notifies";

        public static final String MSG_FIELD_STATE = "state";
        public static final String MSG_FIELD_ACTION = "action";
        public static final String MSG_FIELD_UID_CHANGED = "uid_changed";
        public static final String MSG_FIELD_CLIENT_ID_CHANGED = "client_id_changed";
        public static final String MSG_FIELD_TRACK_STATE = "track_state";
        public static final String MSG_FIELD_STATE_CHANGED = "state_changed";
        public static final String MSG_FIELD_WAKE_UP = "wake_up";
        public static final String MSG_FIELD_PUSH_MESSAGE = "push_message";
        public static final String MSG_FIELD_RELEASE = "release";
        public static final String MSG_FIELD_RESTORE = "restore";
    }


    /**
     * Intent action strings; a sender and a receiver's IntentFilter must use the same value for a
     * broadcast to be delivered.
     */
    public static class Actions {
        public static final String HOST_MESSAGE_ACTION = "com.mivaria.im.action.HOST_MESSAGE";
        public static final String DAEMON_MESSAGE_ACTION = "com.mivaria.im.push.action.DAEMON_MESSAGE";
    }


    public static class PushTag {
        /**
         * Log tag string.
         */
        public static final String LOG_TAG = "thee_push";
    }

    public static class ByteConstants {
        /**
         * Stored as a byte, so it can be used where a byte is expected without a cast.
         */
        public static final byte BLOCK_SIZE = 16;
    }

    public static class Limits {
        /**
         * 10 * 1000 milliseconds, which is 10 seconds.
         */
        public static final int TIMEOUT_MILLIS = 10 * 1000;
    }

    public static class RsaKeys {
        /**
         * PEM text with "\n" after the header and after each body line. That is the layout
         * TokenCrypto's constructor removes before Base64-decoding the body.
         */
        public static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n"
                +"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj4XJd6rE0G6UxtOQFsc+SaM4Y\n"
                +"U/W0KyhHTZEFyIgR51AHC8D46PHk4SoAAxu0EU5Kxjf+VWVdjgMGQ3gdJnRIR+CV\n"
                +"JcBrN/W/vmui2BbifcFCno0cq4b7waW4rzs51fgUOttqiGF4ZYbuvhVIwq2QRKaw\n"
                +"kGG7saNvyELyPFdODQIDAQAB\n"
                +"-----END PUBLIC KEY-----";
    }

    public static class ProviderConfig {
        /**
         * Three consecutive, distinct notification ids. Android replaces a shown notification that
         * has the same id, so each one must stay unique.
         */
        public static final int NOTIFY_ID_DAEMON = 135747;
        public static final int NOTIFY_ID_PUSH = 135748;
        public static final int NOTIFY_ID_MESSAGE = 135749;

        /**
         * Starts with '.', so it is a suffix rather than a complete provider authority.
         */
        public static final String PROVIDER_AUTHORITY = ".TheePushProvider";
    }

}
