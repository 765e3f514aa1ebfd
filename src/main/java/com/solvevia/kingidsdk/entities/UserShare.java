/*
 * Gson model of one shared account, carrying both a numeric id and a uuid string, with its
 * create_at and update_at times held as strings. It is filled by Gson or built whole through the
 * constructor, and every field but fullName has a setter.
 */
package com.solvevia.kingidsdk.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserShare {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("uuid")
    @Expose
    public String uuid;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("avatar")
    @Expose
    public String avatar;
    @SerializedName("full_name")
    @Expose
    public String fullName;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("phone")
    @Expose
    public String phone;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a time.
     */
    @SerializedName("create_at")
    @Expose
    public String createAt;
    @SerializedName("update_at")
    @Expose
    public String updateAt;


    /**
     * The parameter list puts phone before email, unlike the field order, so a caller that swaps
     * the two strings stores them swapped. No value is checked, so nulls are kept as given.
     */
    public UserShare(int id, String uuid, String name, String avatar, String fullName, String phone, String email, String createAt, String updateAt) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.fullName = fullName;
        this.email = email;
        this.phone = phone;
        this.createAt = createAt;
        this.updateAt = updateAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCreateAt() {
        return createAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullName() {
        return fullName;
    }
}
