/*
 * App-wide constants: broadcast action strings, integer codes for activity requests, menus and
 * data-change messages, user-type values, and table and column names for chat-log storage. Every
 * member is a compile-time constant, so each use site inlines its value.
 */
package com.evnovio.fdoctor.util;

public final class Constants {
    
    /**
     * Broadcast actions; the package-name prefix keeps them distinct from actions sent by other
     * apps.
     */
    public final static String ACTION_RECEIVE_NEW_MESSAGE =
            "com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE";
    
    public final static String ACTION_RECEIVE_KEEPALIVE =
            "com.evnovio.fdoctor.ACTION_RECEIVE_KEEPALIVE";

    /**
     * Belongs with CODE_CAPTURE_IMAGE and CODE_PICK_IMAGE below, forming the image request codes
     * 201 to 203.
     */
    public static final int CODE_CROP_IMAGE = 203;

    /**
     * Storage names. ChatLog lists the column keys, and _ID uses the "_id" name that Android
     * cursor adapters require.
     */
    public static final class TABLE {
        public static final String TABLE_NAME_CHATLOG = "chatlog";
        public static final String TABLE_NAME_GROUP_CHATLOG = "groupchatlog";

        public final static class ChatLog {
            public static final String _ID = "_id";
            public static final String MSG_TYPE = "msgtype";
            public static final String TEXT = "text";
            public static final String DATE = "date";
            public static final String MSGID = "msgid";
            public static final String USER_ID = "userid";
            public static final String NAME = "name";
            public static final String GROUPID = "groupid";
            public static final String ICON = "icon";
            public static final String IS_COMMSG = "iscommsg";
            public static final String IS_DELETE = "isdelete";
        }
    }

    /**
     * Codes that announce that chat-log or friend-list data has changed.
     */
    public static final int CHAT_LOG_DATA_CHANGED = 100;
    public static final int FRIEND_LIST_DATA_CHANGED = 101;

    public static final int REFRESH_AFTER_DELETE_FRIEND_IN_ONCREATE = 300;

    public static final long TIME_INTEVAL_IN_CHAT_LIST = 1;
    
    /**
     * User-type values 0, 1 and 2; code that compares a stored user type must use these same
     * numbers.
     */
    public final static int USER_TYPE_PATIENT = 0;

    public final static int USER_TYPE_FAMILY_MEMBER = 1;

    public final static int USER_TYPE_DOCTOR = 2;

    public static final int CODE_ME_REALNAME = 1;

    public static final int CODE_IMAGE_MENU = 200;
    public static final int PATIENT_LIST_MENU = 300;
    public static final int PATIENT_LIST_MENU_CLEAR = 519;
    public static final int PATIENT_LIST_MENU_DELETE = 627;

    public static final int CODE_CAPTURE_IMAGE = 201;
    public static final int CODE_PICK_IMAGE = 202;
    
    public static final int CODE_DOCTOR_INFO = 401;
    public static final int CODE_DOCTOR_AUDIT = 402;

}
