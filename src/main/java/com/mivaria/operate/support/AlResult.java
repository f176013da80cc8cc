package com.mivaria.operate.support;

import com.mivaria.operate.ResUtil;

/**
 * Outcome of a request or callback: a code, a success flag, a message and optional data.
 * Codes 181 to 187 are the transport failures of ApiResponse.
 */
public class AlResult<T> {

    /**
     * Raw, so they can be handed to a callback of any data type.
     */
    @SuppressWarnings("rawtypes")
    public static final AlResult OK = new AlResult(0);
    @SuppressWarnings("rawtypes")
    public static final AlResult BAD = new AlResult(3);

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    /**
     * Code 0 is success; the message is empty.
     */
    public AlResult(int code) {
        this(code, code == 0, "");
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is read from the string resource through the app context.
     */
    public AlResult(int code, boolean success, int messageResId) {
        this(code, success, ResUtil.getStringById(messageResId));
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * Copies code, success and message; the data is dropped.
     */
    public AlResult(AlResult<?> result) {
        this(result, null);
    }

    public AlResult(AlResult<?> result, T data) {
        this(result.code, result.success, result.message, data);
    }

    public boolean success() {
        return success;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code >= 181 && code <= 187;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
