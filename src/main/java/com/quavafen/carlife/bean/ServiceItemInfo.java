/*
 * A serializable value object for one service entry. ServiceItemParser fills it, and LaunchHelper
 * carries it in an Intent extra. Equality and hashing cover all four fields.
 */
package com.quavafen.carlife.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One service entry: its title, icon url, launch JSON text and whether it needs a signed-in user.
 */
public class ServiceItemInfo implements Serializable {
    /**
     * Kept fixed: changing it makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String icon;
    private String value;
    private boolean mustLogin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getMustLogin() {
        return mustLogin;
    }

    public void setMustLogin(boolean mustLogin) {
        this.mustLogin = mustLogin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceItemInfo)) {
            return false;
        }
        ServiceItemInfo other = (ServiceItemInfo) o;
        // TextUtils.equals treats two nulls as equal, so entries with the same missing fields
        // compare as equal.
        return mustLogin == other.mustLogin && TextUtils.equals(name, other.name)
                && TextUtils.equals(icon, other.icon) && TextUtils.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal items get equal hashes; mustLogin is boxed
        // into the array.
        return Arrays.hashCode(new Object[]{name, icon, value, mustLogin});
    }
}
