package com.ralbelor.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.encoders.Base64;
import com.cogini.BCrypt;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticates user locally, without dealing with the remote server.
 */
public class LocalAuthentication {
    public static final int SUCCESS = 0;
    public static final int WRONG_USER = 1;
    public static final int WRONG_PASSWORD = 2;

    // Retrieve the extras necessary to log a user into the local device.
    public Bundle extrasForUser(Context ctx, String username, String password, String googleId) {
        User u = null;
        if (username != null) {
            u = User.getByUsernameOrEmail(username.trim());
        } else {
            u = User.getByGoogleId(googleId);
            password = u != null ? u.temporaryPassword : null;
        }

        if (u == null) return null;
        // Google sign-in skips the password check
        if (username != null)  {
            String bCryptPasswd = u.passWord;
            if (!BCrypt.checkpw(password, bCryptPasswd)) return null;
        }

        String privateKey = getPrivateKey(password, u.privateKey, u.privateKeyIv);
        if (privateKey == null) {
            u.delete();
            FirebaseCrashlytics.getInstance()
                    .recordException(new RuntimeException("Private key and " +
                            "password do not match. Account: "+username));
            return null;
        }

        int userId  = u.userId;
        String email = u.email;
        String name = u.name;
        String userName = u.userName;
        String signingId = name + " (" + userName + "/" + userId + ") <" + email + ">";

        // Store all required information for login in the form of a Bundle.
        Bundle extras = new Bundle();
        extras.putInt("ralbelor.UserId", userId);
        extras.putString("ralbelor.Username", userName);
        extras.putString("ralbelor.Password", password);
        extras.putString("ralbelor.RealName", name);
        extras.putString("ralbelor.SigningId", signingId);
        extras.putString("ralbelor.PrivateKey", privateKey);


        //Store the same in the UserLogin
        UserInfo.setName(name);
        UserInfo.setUsername(userName);
        UserInfo.setPassword(password);
        UserInfo.setOrgId(u.orgIdentifier);
        UserInfo.setUserLoggedIn(u);

        String menuColor = u.getOrgConfigField("menu_color");
        if (!TextUtils.isEmpty(menuColor)) {
            ResourceUtil.setPrimaryColor(menuColor);
        }

        return extras;
    }

    // Check the given username and password against the local database and return a result, one of
    // SUCCESS, WRONG_USER, or WRONG_PASSWORD.
    public int login(String username, String password) {
        User u = User.getByUsernameOrEmail(username);
        if (u == null) return WRONG_USER;

        String bCryptPasswd = u.passWord;
        if (!BCrypt.checkpw(password, bCryptPasswd)) return WRONG_PASSWORD;

        return SUCCESS;
    }

    // Retrieve the plaintext private key from a base64 encoded ciphertext, password string, and iv.
    public String getPrivateKey(String password, String privateKey, String ivB64) {
        try {
            MessageDigest sha1Generator = MessageDigest.getInstance("SHA-1");
            byte[] passwordSHA = sha1Generator.digest(password.getBytes("UTF-8"));

            byte[] finalPasswordSHA = new byte[16];
            for (int i=0;i<16;i++) { finalPasswordSHA[i]=passwordSHA[i]; }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = Base64.decode(ivB64);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(finalPasswordSHA, "AES"), ivSpec);
            byte[] decrypted = cipher.doFinal(Base64.decode(privateKey));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    // Retrieve the plaintext private key from a username and password string.
    public String getPrivateKey(String username, String password) {
        User u = User.getByUsernameOrEmail(username);
        if (u == null) return null;

        String bCryptPasswd = u.passWord;
        String privateKey = u.privateKey;
        String ivB64 = u.privateKeyIv;

        if (!BCrypt.checkpw(password, bCryptPasswd)) return null;

        return getPrivateKey(password, privateKey, ivB64);
    }
}
