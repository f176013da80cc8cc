/*
 * Obtains an AES key, IV and URI rules, then installs a TheeCryptMiddleware built from them as
 * RequestHelper's cryptor; static AES/CBC helpers encrypt to Base64 and decrypt from it. init
 * starts two asynchronous fetches, one for the key and IV through the embedded public key and one
 * for the URI rules. Each stores its result in a public field and reports into a shared batch
 * created with a count of 2. The batch's completion installs the middleware when all values are
 * usable, or on failure shows a retry dialog that calls init again with the same callback.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptInitializer {
    /**
     * PEM text handed to a new TokenCrypto on each fetchPublicKey call.
     */
    public static final String PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuXVCJe94M1izmt5NmPbYrrPJZ\nh97f+2Gck/CmL6tP7iDkSGtwUUvmU+wZxN2RMx+q+JsquAU9rU6pTx1dOg/RQ9xW\negJ+cMEoBDB719ifBm2m5dzVHywU9Jzv/Sxw48bD7DmyiCdSdzjpo4cHHdGvl+1V\nIqTBloUonhS9WBDnkwIDAQAB\n-----END PUBLIC KEY-----";

    /**
     * Encrypt the message with the specified key and iv of AES.
     *
     * @param message The message which need to be encrypted.
     * @param key     The key of AES.
     * @param iv      The iv of AES.
     * @return The encrypted byte array.
     */
    public static byte[] encryptString(String message, String key, String iv) {
        return encrypt(message.getBytes(), key, iv);
    }

    /**
     * Encrypt the message with the specified key and iv of AES.
     *
     * @param message The message which need to be encrypted.
     * @param key     The key of AES.
     * @param iv      The iv of AES.
     * @return The encrypted byte array.
     */
    public static byte[] encrypt(byte[] message, String key, String iv) {
        try {
            // Key and IV bytes come from the default charset; AES needs a 16, 24 or 32-byte key
            // and CBC a 16-byte IV, so a 16-character ASCII key selects AES-128.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // PKCS5 padding rounds up to whole 16-byte blocks: a 20-byte message gives 32
            // ciphertext bytes, which Base64 without line breaks turns into 44 bytes.
            byte[] encrypted = cipher.doFinal(message);

            encrypted = Base64.encode(encrypted, Base64.NO_WRAP);

            return encrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypt the encrypted message encoded by Base64 with the specified key and iv of AES.
     *
     * @param encrypted The Base64 encoded encrypted message.
     * @param key       The key of AES.
     * @param iv        The iv of AES.
     * @return The decrypted byte array.
     */
    public static byte[] decryptString(String encrypted, String key, String iv) {
        return decrypt(encrypted.getBytes(), key, iv);
    }

    /**
     * Decrypt the encrypted message encoded by Base64 with the specified key and iv of AES.
     *
     * @param message The Base64 encoded encrypted message.
     * @param key     The key of AES.
     * @param iv      The iv of AES.
     * @return The decrypted byte array.
     */
    public static byte[] decrypt(byte[] message, String key, String iv) {
        // Decoding happens before the try, so malformed Base64 throws to the caller instead of
        // returning null.
        message = Base64.decode(message, Base64.NO_WRAP);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Set by fetchPublicKey and read in init's batch completion; both stay null until the key
     * request succeeds.
     */
    public String aesKey;
    public String aesIv;
    /**
     * Set by fetchCryptoParams; the middleware is installed only when these rules have include
     * rules.
     */
    public EnableUriRequest.UriRules cryptoParams;

    public void init(final CompletionCallback callback) {
        // Created with 2, one per fetch started below; both fetch callbacks report into it, and
        // its onComplete chooses between installing the middleware and recovering.
        final BatchCallback batch = new BatchCallback(2) {
            @Override
            public void onComplete(int code, String message) {
                if (code == 0) {
                    // A zero code with a missing key, IV or include rule still completes the
                    // callback with success, only without a cryptor being set.
                    if (!TextUtils.isEmpty(aesKey) && !TextUtils.isEmpty(aesIv)
                            && cryptoParams != null
                            && cryptoParams.hasIncludeRules()) {
                        TheeCryptMiddleware middleware = new TheeCryptMiddleware();
                        middleware
                                .setKeys(aesKey, aesIv)
                                .setRules(cryptoParams.include, cryptoParams.exclude);
                        Logger.logDebugFormat("[Crypt] set crypt middleware: %s", middleware);
                        RequestHelper.setCryptor(middleware);
                    }
                    callback.onComplete(code, message);
                } else {
                    // Without a current activity no dialog can be shown, so the failure goes
                    // straight to the callback; with one, the callback waits until a retry
                    // succeeds.
                    Activity activity = AppComponents.getInstance().getCurrentActivity();
                    if (activity != null) {
                        // With network available the failure is shown in a non-cancelable confirm
                        // dialog; without it, in the network error dialog whose retry is
                        // throttled.
                        if (AppChecks.isNetworkAvailable()) {
                            showConfirmDialog(activity, callback);
                        } else {
                            showNetworkErrorDialog(activity, callback);
                        }
                    } else {
                        callback.onComplete(code, message);
                    }
                }
            }
        };

        fetchPublicKey(new AlResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                batch.onResult(result);
            }
        });

        fetchCryptoParams(new AlResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                batch.onResult(result);
            }
        });
    }

    public void fetchPublicKey(final AlResultCallback<Void> callback) {
        new TokenCrypto(PUBLIC_KEY_PEM).requestToken(new AlResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    String keyAndIv = result.data();
                    // The returned string must hold at least AES_KEY_LENGTH characters: the first
                    // 16 become the key and all the rest the IV, e.g. a 32-character string gives
                    // characters 0–15 as key and 16–31 as IV.
                    aesKey = keyAndIv.substring(0, AES_KEY_LENGTH);
                    aesIv = keyAndIv.substring(AES_KEY_LENGTH);
                    Logger.logDebug("aes key and iv received");
                    callback.onResult(AlResult.OK);
                } else {
                    callback.onResult(new AlResult<Void>(result));
                }
            }
        });
    }

    public void fetchCryptoParams(final AlResultCallback<Void> callback) {
        new EnableUriRequest().fetch(new AlResultCallback<EnableUriRequest.UriRules>() {
            @Override
            public void onResult(AlResult<EnableUriRequest.UriRules> result) {
                if (result.success()) {
                    // Stored only on success; a failed fetch leaves any earlier rules in place.
                    cryptoParams = result.data();
                    callback.onResult(AlResult.OK);
                } else {
                    callback.onResult(new AlResult<Void>(result));
                }
            }
        });
    }

    /**
     * Time of the last accepted retry from the network error dialog, in epoch milliseconds; it
     * starts at 0, so the first tap is always accepted.
     */
    public long lastRetryTime;

    public final void showNetworkErrorDialog(final Activity activity, final CompletionCallback callback) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setPositiveButtonRes(ResUtil.getStringResId("thee_ope_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                long now = System.currentTimeMillis();
                                // Allows at most one retry per 5000 ms: after a retry at 10000, a
                                // tap at 13000 only shows a toast, while one at 15001 calls init
                                // again.
                                if (now - lastRetryTime > 5000) {
                                    lastRetryTime = now;
                                    // init restarts both fetches with the same callback, so a
                                    // later success completes the original caller.
                                    init(callback);
                                    dialog.dismiss();
                                } else {
                                    ActivityHelper.showToast(ResUtil.getStringResId(
                                            "thee_ope_init_retry_to_much"));
                                }
                            }
                        })
                .setNegativeButtonRes(ResUtil.getStringResId("thee_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Quitting tears the SDK down through TheeFacade instead of
                                // completing the callback.
                                TheeFacade.destroy(activity);
                            }
                        });

        new NetworkErrorDialog(activity, builder).show();
    }

    public final void showConfirmDialog(final Activity activity, final CompletionCallback callback) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setCancelable(false)
                .setNegativeButtonRes(ResUtil.getStringResId("thee_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                TheeFacade.destroy(activity);
                            }
                        })
                .setPositiveButtonRes(ResUtil.getStringResId("thee_ope_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                init(callback);
                                dialog.dismiss();
                            }
                        });

        new ConfirmDialog(activity,
                builder,
                ResUtil.getStringResId("thee_ope_init_crypt_params_error")).show();
    }

    public static final int CRYPT_VERSION = 2;

    /**
     * AES-128加密固定长度为16字节
     */
    public static final int AES_KEY_LENGTH = 16;
    public static final int AES_IV_LENGTH = 16;
    public static final String AES_CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
}
