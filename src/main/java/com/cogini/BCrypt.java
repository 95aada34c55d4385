package com.cogini;

/**
 * BCrypt password check; hands on to jBCrypt.
 */
public class BCrypt {

    /**
     * True when the plain password matches the hash. A hash jBCrypt cannot read throws
     * IllegalArgumentException.
     */
    public static boolean checkpw(String plaintext, String hashed) {
        return org.mindrot.jbcrypt.BCrypt.checkpw(plaintext, hashed);
    }
}
