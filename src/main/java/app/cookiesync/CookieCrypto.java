/*
 * Static helpers that turn strings into hex digests and wrap cookie data for transfer.
 * hashWithTime chains md5Salted into sha256Hex, and encodeDeviceId chains encryptDeviceId,
 * base64Encode and md5Hex. exportCookie and importCookie pass bytes through the
 * KingIdAuthentication SDK class with a Base64 layer around them. Most helpers swallow failures
 * and fall back to returning their input or an empty string, while sha256Hex, encryptDeviceId and
 * the two cookie methods let exceptions reach the caller.
 */
package app.cookiesync;

import android.text.TextUtils;
import android.util.Base64;

import com.solvevia.kingidsdk.KingIdAuthentication;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CookieCrypto {

    /**
     * Builds a time-bound digest: the salted MD5 hex of data and time, with the decimal time
     * appended, is hashed with SHA-256. For data "a" and time 5 the SHA-256 input is
     * md5Salted("a", 5) + "5". Any exception returns data itself, so the caller gets a plain
     * string either way.
     */
    public static String hashWithTime(String data, long time) {
        try {
            String tmp = md5Salted(data, time);
            // When md5Salted failed and returned "", the time is not appended and the SHA-256 of
            // an empty input is returned.
            if (!TextUtils.isEmpty(tmp)) {
                tmp = tmp + time;
            }
            byte[] tmpByte = tmp.getBytes();
            if (tmpByte == null) {
                return data;
            }
            String encrypted = sha256Hex(tmpByte);
            if (encrypted != null) {
                return encrypted;
            } else {
                return data;
            }
        } catch (Exception ignored) {
            return data;
        }
    }


    /**
     * Puts a fixed salt in front of code and appends the decimal time, then returns the
     * 32-character lowercase hex MD5 of the default-charset bytes, or "" if hashing throws.
     */
    public static String md5Salted(String code, long time) {
        StringBuilder hexString = new StringBuilder();
        String tmp = "khonggica" + code + time;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(tmp.getBytes());
            byte[] messageDigestBytes = messageDigest.digest();

            for (byte aByte : messageDigestBytes) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and not
                // "ffffffff"; the loop then pads one-digit values, so 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & aByte);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the SHA-256 of data as exactly 64 lowercase hex digits.
     */
    public static String sha256Hex(byte[] data)
            throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(data);
        byte[] sha256hash = sha256.digest();
        // Signum 1 makes BigInteger read the hash as unsigned, and %064x restores the leading
        // zeros the number drops, so a hash starting with byte 0x00 still yields 64 digits.
        return String.format("%064x", new BigInteger(1, sha256hash));
    }

    /**
     * The SDK encrypts the device ID and the result becomes at least 64 hex digits. Those digits
     * are Base64-encoded, and the 32-digit MD5 hex of that text is returned. Null or empty input,
     * and any thrown exception, return the input unchanged.
     */
    public static String encodeDeviceId(String deviceId) {
        try {
            if (TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
            String encrypted = encryptDeviceId(deviceId);
            String encode64 = base64Encode(encrypted);
            return md5Hex(encode64);
        } catch (Exception ignored) {
            return deviceId;
        }
    }

    /**
     * Same hex encoding as md5Salted, but of code alone with no salt or time; returns "" on
     * failure.
     */
    public static String md5Hex(String code) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(code.getBytes());
            byte[] messageDigestBytes = messageDigest.digest();

            for (byte aByte : messageDigestBytes) {
                String h = Integer.toHexString(0xFF & aByte);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Formats the SDK's digest bytes as sha256Hex does, as unsigned hex zero-padded to at least 64
     * digits.
     */
    public static String encryptDeviceId(String deviceId) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] sha256hash = KingIdAuthentication.encryptDeviceID(deviceId);
        return String.format("%064x", new BigInteger(1, sha256hash));
    }

    /**
     * NO_WRAP keeps the output on one line with no trailing newline; the input comes back
     * unchanged only if UTF-8 is unsupported.
     */
    public static String base64Encode(String code) {
        try {
            byte[] codeBytes = Base64.encode(code.getBytes(), Base64.NO_WRAP);
            return new String(codeBytes, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return code;
    }

    /**
     * Encodes the cookie as UTF-8, lets the SDK transform it with key, and returns the result as
     * single-line Base64; failures propagate.
     */
    public static String exportCookie(String key, String cookie) throws Exception {
        byte[] encodeData = KingIdAuthentication.exportCookie(key, cookie.getBytes("UTF-8"));
        return new String(Base64.encode(encodeData, Base64.NO_WRAP), "UTF-8");
    }

    /**
     * Reverses the wrapping done in exportCookie. It decodes single-line Base64 text, passes the
     * bytes and key to the SDK, and reads the returned bytes as UTF-8.
     */
    public static String importCookie(String key, String base64) throws Exception {
        byte[] decodeData = KingIdAuthentication.importCookie(key, Base64.decode(base64.getBytes("UTF-8"), Base64.NO_WRAP));
        return new String(decodeData, "UTF-8");
    }
}
