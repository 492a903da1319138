/*
 * Holds a user's profile, read from a JSON object whose keys match the field names. Each key read
 * must exist or the constructor throws JSONException.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息
 */
public class BasicInfo implements Serializable {
    /**
     * 用户唯一标识ID
     */
    public String uid;

    /**
     * 用户手机号码
     */
    public String mobile;

    /**
     * 用户级别
     */
    public int level;

    /**
     * 用户头像图片
     */
    public String photo;

    /**
     * 用户昵称
     */
    public String nick;

    /**
     * 用户性别
     */
    public int sex;

    /**
     * 用户邮箱
     */
    public String email;

    /**
     * 用户生日
     */
    public String birthday;

    /**
     * 用户兴趣爱好
     */
    public String hobby;

    public BasicInfo(JSONObject obj) throws JSONException {
        uid = obj.getString("uid");
        mobile = obj.getString("mobile");
        // level is read with getInt directly, so an empty value throws JSONException, unlike sex
        // below.
        level = obj.getInt("level");
        photo = obj.getString("photo");
        nick = obj.getString("nick");
        // sex is parsed only when its string form is non-empty. An empty value leaves sex at 0,
        // while "1" gives 1.
        String sex_temp = obj.getString("sex");
        if (sex_temp != null && !sex_temp.equals("")) {
            sex = obj.getInt("sex");
        }
        email = obj.getString("email");
        birthday = obj.getString("birthday");
        hobby = obj.getString("hobby");
    }
    
    public BasicInfo() {
        
    }
}
