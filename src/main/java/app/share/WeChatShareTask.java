/*
 * Sends a prepared SendMessageToWX request through the shared IWXAPI in WeChatApiHolder and
 * reports the outcome to a ResultCallback. f builds a fresh copy through j with the given
 * completion, runs its body l at once and returns m_2.a.
 */
package app.share;

import X8.m_2;

import callback.ResultCallback;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import j9.p_2;

import u9.w_2;

import wechat.WeChatApiHolder;

public final class WeChatShareTask extends d9.h_2 implements p_2 {
    public final ResultCallback callback;
    public final SendMessageToWX.Req request;

    public WeChatShareTask(ResultCallback callback, SendMessageToWX.Req request, b9.f_2 completion) {
        super(2, completion);
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        w_2 typedScope = (w_2) scope;
        WeChatShareTask task = (WeChatShareTask) j((b9.f_2) completion, typedScope);
        m_2 result = m_2.a;
        task.l(result);
        return result;
    }

    @Override
    public final b9.f_2 j(b9.f_2 completion, Object scope) {
        return new WeChatShareTask(callback, request, completion);
    }

    @Override
    public final Object l(Object result) {
        J3.b.z(result);
        IWXAPI api = WeChatApiHolder.api;
        // When WeChatApiHolder.api is null the callback gets null, so null means no API was set,
        // while true or false comes from sendReq.
        Boolean sent = api != null ? Boolean.valueOf(api.sendReq(request)) : null;
        callback.onResult(sent);
        return m_2.a;
    }
}
