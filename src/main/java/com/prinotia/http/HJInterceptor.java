/*
 * Adds the app's current language to every outgoing request: as a query parameter on the URL and,
 * for form-encoded bodies, also as an extra form field. The language is read once per request, and
 * a null value becomes a safe string through StrUtil.safeStr. The request is then rebuilt and
 * passed down the chain, and bodies that are not forms are left as they were.
 */
package com.prinotia.http;

import com.prinotia.util.HJDataManager;
import com.prinotia.util.StrUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HJInterceptor implements Interceptor {

    private static final String KEY_LANGUAGE = "language";

    @Override
    public Response intercept(Chain chain) throws IOException {
        String language = StrUtil.safeStr(HJDataManager.getLanguagePara());
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // addQueryParameter appends rather than replaces, so a URL that already has a language
        // parameter ends up carrying it twice.
        HttpUrl.Builder urlBuilder = request.url()
                .newBuilder()
                .addQueryParameter(KEY_LANGUAGE,language);

        builder.url(urlBuilder.build());

        RequestBody body = request.body();
        // form bodies also carry the language as a field
        if (body instanceof FormBody) {
            FormBody formdata = (FormBody) body;
            FormBody.Builder newFormBody = new FormBody.Builder();
            // The existing pairs are copied with addEncoded so that values already percent-encoded
            // are not encoded a second time; the new language value goes through add, which does
            // encode it.
            for (int i = 0; i < formdata.size(); i++) {
                newFormBody.addEncoded(formdata.encodedName(i),
                        formdata.encodedValue(i));
            }
            newFormBody.add(KEY_LANGUAGE, language);
            // builder.post replaces the body and sets the method to POST, which matches the
            // FormUrlEncoded POST endpoints, the only ones that produce a FormBody.
            builder.post(newFormBody.build());
        }

        return chain.proceed(builder.build());
    }
}
