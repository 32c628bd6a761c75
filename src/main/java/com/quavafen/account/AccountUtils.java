/*
 * Input helpers for the sign-in screens: they spot and read a verification code in a message body,
 * and check form fields, reporting each failure with a toast.
 */
package com.quavafen.account;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.gardetor.blackcard.R;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.util.PhoneUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountUtils {

    /** 4 to 6 digits that are not part of a longer run of digits. */
    private static final Pattern VERIFY_CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    private AccountUtils() {
    }

    /**
     * A message of the sign-in service (it carries the service's signature) with a code in it.
     */
    public static boolean isVerifySms(String sender, String body) {
        if (body == null) {
            return false;
        }
        String signature = BaseNetController.getAppContext().getString(R.string.sms_signature);
        // Both must hold: the signature text appears anywhere in the body, and it carries a 4 to 6
        // digit code.
        return body.contains(signature) && parseVerifyCode(body) != null;
    }

    public static String parseVerifyCode(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = VERIFY_CODE.matcher(body);
        // Only the first match counts: "1234 then 5678" gives 1234.
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Checks only what the flags ask, phone first; a failing check shows its toast (an empty
     * "other" shows none) and returns false.
     */
    public static boolean checkInput(Context context, boolean checkCode, String code, boolean checkOther,
                                     boolean checkPhone, String phone, String other) {
        if (checkPhone) {
            // Whitespace-only input counts as empty; the format check then gets the untrimmed
            // value.
            if (phone == null || TextUtils.isEmpty(phone.trim())) {
                showPhoneEmptyToast(context);
                return false;
            }
            if (!PhoneUtils.isPhoneNumber(phone)) {
                showPhoneInvalidToast(context);
                return false;
            }
        }
        // Reached only when the phone passed or was not checked, so one call shows at most one
        // toast.
        if (checkCode && (code == null || TextUtils.isEmpty(code.trim()))) {
            Toast.makeText(context, R.string.toast_code_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (checkOther && (other == null || TextUtils.isEmpty(other.trim()))) {
            return false;
        }
        return true;
    }

    public static void showPhoneEmptyToast(Context context) {
        Toast.makeText(context, R.string.toast_phone_empty, Toast.LENGTH_SHORT).show();
    }

    public static void showPhoneInvalidToast(Context context) {
        Toast.makeText(context, R.string.toast_phone_invalid, Toast.LENGTH_SHORT).show();
    }
}
