/*
 * Holds the keys that look up localized labels and errors for the ask-a-question form and the
 * session detail, plus the role names. Several constants share a value: both no-connection keys
 * name the same label, and noNetworkError is an alias of NO_CONNECTION.
 */
package com.tapcrowd.app.utils;

/** Roles and label keys the screens share (see localization.Strings). */
public class Constants {

    // ask a question
    public static final String ACTION_SEND = "askaquestion_action_send";
    /**
     * The values are lookup keys, not display text; the words shown come from the localization
     * strings under these names.
     */
    public static final String LABEL_NAME = "askaquestion_label_name";
    public static final String LABEL_COMPANY = "askaquestion_label_company";
    public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "askaquestion_label_post_anonymously";
    public static final String HINT_QUESTION = "askaquestion_hint_question";
    public static final String LABEL_ALL_SPEAKERS = "askaquestion_label_all_speakers";
    public static final String LABEL_NAME_ANONYMOUS = "askaquestion_label_name_anonymous";
    public static final String LABEL_COMPANY_ANONYMOUS = "askaquestion_label_company_anonymous";
    public static final String TITLE_SELECT_SPEAKER = "askaquestion_title_select_speaker";
    public static final String ERROR_NAME_AND_COMPANY_MISSING = "askaquestion_error_name_and_company_missing";
    public static final String ERROR_NAME_MISSING = "askaquestion_error_name_missing";
    public static final String ERROR_COMPANY_MISSING = "askaquestion_error_company_missing";
    public static final String ERROR_DETAILS_OR_ANONYMOUS = "askaquestion_error_details_or_anonymous";
    public static final String ERROR_QUESTION_EMPTY = "askaquestion_error_question_empty";
    /**
     * Has the same key as NO_CONNECTION below; changing only one of them would split one label
     * into two.
     */
    public static final String ERROR_NO_CONNECTION = "general_alert_message_please_check_your_connection";

    // roles and the session detail
    public static final String ROLE_ATTENDEE = "attendee";
    public static final String ROLE_SPEAKER = "speaker";
    public static final String NO_ROLE = "";
    public static final String KEY_ASK_QUESTION = "askaquestion_action_ask";
    public static final String SPEAKERS_LABEL = "speakers_title";
    public static final String NO_CONNECTION = "general_alert_message_please_check_your_connection";
    /**
     * Takes its value from NO_CONNECTION, so it changes along with it.
     */
    public static final String noNetworkError = NO_CONNECTION;
}
