package com.mivaria.operate;

/**
 * Static holders for the analytics values the screens record and EventReporter sends. Every field
 * is static, so callers set them through the type (or a null reference of it).
 */
public class EventTracker {

    public static class EventArgs {

        // Written by the screens
        public static String eventId;
        public static String eventIdPolicy;
        public static String eventName;
        public static String actionId;
        public static String target;
        public static String source;
        public static String popupTitle;
        public static String popupEventId;
        public static String popupId;
        public static String elementId;
        public static String secondaryEventId;
        public static String adId;
        public static String adTitle;
        public static String adJumpTo;
        public static String updateType;
        public static String updateItemType;
        public static String buttonText;
        public static String downloadEvent;
        public static String reportEventId;
        public static String from;
        public static int width;
        public static long startTime;
        public static long duration;

        // Read by EventReporter
        public static String maintenanceItemName;
        public static String maintenanceItemType;
        public static String launchAdItemId;
        public static String launchAdItemName;
        public static String launchAdItemType;
        public static String launchAdThingsType;
        public static String exitDialogItemId;
        public static String exitDialogItemName;
        public static String exitDialogElementName;
        public static String exitDialogElementContent;
        public static String downloadPopupReferrer;
        public static String downloadPopupElementName;
        public static String gameUpdateReferrer;
        public static String gameUpdateElementName;
        public static String gameUpdateItemType;
        public static String couponIds;
        public static int couponNum;
        public static String couponButtonType;
        public static String ballElementContent;
        public static String accountPopupElementName;
        public static String accountStreamerElementName;
        public static String loginSuccessReferrer;
        public static String pendingLoginSuccessReferrer;
        public static String loginAccountReferrer;
        public static String pendingLoginAccountReferrer;
        public static String policyPopupReferrer;
        public static String policyPopupElementName;
        public static String loginPopupElementName;
        public static String loginPopupReferrer;
        public static String loginPopupElementContent;

        // Written by the login dialog
        public static class Current {
            public static String buttonId;
            public static String currentLoginType;
            public static String defaultLoginType;
            public static String downloadReferrer;
        }
    }

    public static class Event {
        public static long accumulatedDuration;
        public static long startTime;
        public static String exitEventId;
        public static String loginEventId;
        public static String loginAccountEventId;
        public static String accountSelectEventId;
    }

    public static class Params {
        public static String eventSource;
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
