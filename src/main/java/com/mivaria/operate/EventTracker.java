package com.mivaria.operate;

/**
 * Static holders for the analytics values the screens record and EventReporter sends. Every field
 * is static, so callers set them through the type.
 */
public class EventTracker {

    public static class EventArgs {

        // Written by the screens
        public static String eventId;
        public static String eventIdPolicy;
        public static String eventName;
        public static String actionId;
        public static String target;
        public static String popupTitle;
        public static String popupEventId;
        public static String popupId;
        public static String elementId;
        public static String adId;
        public static String adTitle;
        public static String adJumpTo;
        public static String updateType;
        public static String updateItemType;
        public static String reportEventId;
        public static String from;
        public static long startTime;
        public static long duration;

        // Written by the startup ad, the download popup and the screens that open it
        public static String launchAdThingsType;
        public static String downloadPopupReferrer;
        public static String downloadPopupElementName;

        // Written by the login dialog
        public static class Current {
            public static String buttonId;
            public static String currentLoginType;
            public static String defaultLoginType;
        }
    }

    public static class Event {
        public static String loginEventId;
        public static String loginAccountEventId;
    }

    public static class Params {
        public static String couponWay;
        public static String couponVerb;
        public static String couponIds;
        public static int couponCount;
        public static String ballText;
    }

    public static class Referrer {
        public static String selectEvent;
        public static String loginEvent;
        public static String switchEvent;
    }
}
