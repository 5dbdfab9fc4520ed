package com.tapcrowd.app.utils;

/** Roles and label keys the screens share. */
public class Constants {

    public static final String ROLE_ATTENDEE = "attendee";
    public static final String ROLE_SPEAKER = "speaker";
    public static final String NO_ROLE = "";
    public static final String KEY_ASK_QUESTION = "askaquestion_action_ask";
    public static final String SPEAKERS_LABEL = "speakers_title";
    public static final String NO_CONNECTION = "general_alert_message_please_check_your_connection";
    public static final String noNetworkError = NO_CONNECTION;
}
