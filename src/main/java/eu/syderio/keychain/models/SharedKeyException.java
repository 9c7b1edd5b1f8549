/*
 * Represents a shared-key failure by a string error code, with an optional sub code, and turns it
 * into text for the user. getStringId maps the code twice, to a number shown in the text and to an
 * index that picks a string resource. It then joins the resource text, the number and any sub
 * code.
 */
package eu.syderio.keychain.models;

import android.content.Context;
import android.text.TextUtils;

import eu.syderio.keychain.R;

public class SharedKeyException extends Exception{
    /**
     * Each value doubles as the exception message of the one-argument constructor and is matched
     * in the switches of getStringId.
     */
    public static final String ERROR_NO_CONTENT = "error_no_content";
    public static final String ERROR_CONTENT_EMPTY = "error_content_empty";
    public static final String ERROR_RESPONSE_UPLOAD = "error_response_upload";
    public static final String ERROR_IO_UPLOAD = "error_io_upload";
    public static final String ERROR_JSON_UPLOAD = "error_json_upload";
    public static final String ERROR_RESPONSE_SEND = "error_response_send";
    public static final String ERROR_IO_SEND = "error_io_send";
    public static final String ERROR_JSON_SEND = "error_json_send";
    public static final String ERROR_GET_KEY_EMPTY = "error_get_key_empty";
    public static final String ERROR_GET_KEY_ZERO = "error_get_key_zero";
    public static final String ERROR_GET_KEY_EXCEPTION = "error_get_key_exception";
    public static final String ERROR_JSON_COMPRESS = "error_json_compress";
    public static final String ERROR_FAILED_TO_LOAD_CONTENT = "error_failed_to_load_content";
    public static final String ERROR_DECODE_MESSAGE = "error_decode_message";
    public static final String ERROR_CODE_ONLY_EXPORT_KEY_CAN_EXPORT = "error_code_only_export_key_can_export";
    public static final String ERROR_UPLOAD_EXCEPTION = "error_upload_exception";
    public static final String ERROR_NO_PIN = "error_no_pin";
    public static final String ERROR_HIGHER_VERSION = "error_higher_version";

    private final String errorCode;
    private final String subErrorCode;

    public SharedKeyException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
        this.subErrorCode = null;
    }

    /**
     * The message takes the form "code (sub)", e.g. "error_io_send (timeout)".
     */
    public SharedKeyException(String errorCode, String subErrorCode) {
        super(String.format("%s (%s)", errorCode, subErrorCode));
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
    }

    /**
     * Returns the finished display text; defaultStringResId serves every code without its own
     * resource.
     */
    @SuppressWarnings("ConstantConditions")
    public String getStringId(Context context, int defaultStringResId ) {
        int stringResId;
        int code;
        int part;

        // translate error-code to a numeric code shown to the user
        switch( errorCode ) {
            // Numbers follow the constants' order from 1 to 18; any other code gets 0.
            case ERROR_NO_CONTENT: code = 1; break;
            case ERROR_CONTENT_EMPTY: code = 2; break;
            case ERROR_RESPONSE_UPLOAD: code = 3; break;
            case ERROR_IO_UPLOAD: code = 4; break;
            case ERROR_JSON_UPLOAD: code = 5; break;
            case ERROR_RESPONSE_SEND: code = 6; break;
            case ERROR_IO_SEND: code = 7; break;
            case ERROR_JSON_SEND: code = 8; break;
            case ERROR_GET_KEY_EMPTY: code = 9; break;
            case ERROR_GET_KEY_ZERO: code = 10; break;
            case ERROR_GET_KEY_EXCEPTION: code = 11; break;
            case ERROR_JSON_COMPRESS: code = 12; break;
            case ERROR_FAILED_TO_LOAD_CONTENT: code = 13; break;
            case ERROR_DECODE_MESSAGE: code = 14; break;
            case ERROR_CODE_ONLY_EXPORT_KEY_CAN_EXPORT: code = 15; break;
            case ERROR_UPLOAD_EXCEPTION: code = 16; break;
            case ERROR_NO_PIN: code = 17; break;
            case ERROR_HIGHER_VERSION: code = 18; break;
            default: code = 0;
        }

        // translate error-code to the index used for string resource selection
        switch( errorCode ) {
            // Thirteen codes get an index from 0 to 12. ERROR_FAILED_TO_LOAD_CONTENT and the four
            // codes after ERROR_DECODE_MESSAGE fall to -1, which picks the default resource, and
            // ERROR_DECODE_MESSAGE has index 12 although its number is 14.
            case ERROR_NO_CONTENT: part = 0; break;
            case ERROR_CONTENT_EMPTY: part = 1; break;
            case ERROR_RESPONSE_UPLOAD: part = 2; break;
            case ERROR_IO_UPLOAD: part = 3; break;
            case ERROR_JSON_UPLOAD: part = 4; break;
            case ERROR_RESPONSE_SEND: part = 5; break;
            case ERROR_IO_SEND: part = 6; break;
            case ERROR_JSON_SEND: part = 7; break;
            case ERROR_GET_KEY_EMPTY: part = 8; break;
            case ERROR_GET_KEY_ZERO: part = 9; break;
            case ERROR_GET_KEY_EXCEPTION: part = 10; break;
            case ERROR_JSON_COMPRESS: part = 11; break;
            case ERROR_DECODE_MESSAGE: part = 12; break;
            default: part = -1;
        }

        switch( part ) {
            case 0:
            case 1: stringResId = R.string.error_attachment; break;
            // A resource id of 0 marks the upload and send response errors (indexes 2 and 5) as
            // having no resource of their own, which the code below resolves from the sub code.
            case 2: stringResId = 0; break;
            case 3:
            case 4: stringResId = defaultStringResId; break;
            case 5: stringResId = 0; break;
            case 6:
            case 7: stringResId = defaultStringResId; break;
            case 8:
            case 9: stringResId = R.string.error_Key_expired_or_not_active_yet; break;
            case 10:
            case 11:
            case 12: stringResId = defaultStringResId; break;

            default: stringResId = defaultStringResId;

        }

        // With no resource and a sub code, the sub code alone is shown: ERROR_RESPONSE_SEND with
        // sub code "timeout" gives "timeout (#6)".
        if ((stringResId == 0) && (!TextUtils.isEmpty(subErrorCode))) {
            return String.format("%s (#%d)", subErrorCode, code);
        } else {
            // Without a sub code, a zero resource falls back to the default.
            if (stringResId == 0) stringResId = defaultStringResId;

            // For example, ERROR_NO_CONTENT with sub code "x" gives the error_attachment text plus
            // " (#1: x)", and without a sub code the text plus " (#1)".
            return context.getString(stringResId) + (!TextUtils.isEmpty(subErrorCode) ? String.format(" (#%d: %s)", code, subErrorCode) : String.format(" (#%d)", code));
        }
    }

    /**
     * Compares the main code only, ignoring the sub code; null never matches.
     */
    public boolean isErrorCode(String errorCode) {
        return errorCode != null && errorCode.equals(this.errorCode);
    }
}
