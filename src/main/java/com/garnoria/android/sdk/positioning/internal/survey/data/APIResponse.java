package com.garnoria.android.sdk.positioning.internal.survey.data;

/**
 * Envelope of every server reply: the payload sits under "data".
 */
public class APIResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
