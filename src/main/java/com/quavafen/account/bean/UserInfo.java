/*
 * Plain holder for the account's nickname, phone and account type, copied field by field and
 * converted to and from the service's JSON keys.
 */
package com.quavafen.account.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account as the account service returns it ("nick_name", "phone", "account_type").
 */
public class UserInfo {
    private String nickName;
    private String phone;
    private int accountType;

    public UserInfo() {
    }

    public UserInfo(UserInfo other) {
        // A null argument throws NullPointerException.
        this.nickName = other.nickName;
        this.phone = other.phone;
        this.accountType = other.accountType;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public static UserInfo fromJson(JSONObject json) {
        UserInfo info = new UserInfo();
        info.nickName = json.optString("nick_name", null);
        info.phone = json.optString("phone", null);
        // A missing account type reads as 0; absent nickname and phone keys stay null through the
        // fallback.
        info.accountType = json.optInt("account_type");
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // put(name, null) removes the key, so missing values stay missing.
            json.put("nick_name", nickName);
            json.put("phone", phone);
            // account_type is always written, so a round trip turns a missing type into 0.
            json.put("account_type", accountType);
        } catch (JSONException e) {
            // Only the printed trace remains; the object built so far is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
