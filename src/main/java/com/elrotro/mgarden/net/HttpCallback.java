/*
 * Subclasses give the bean class and onSuccess, and may override onFailure(IOException); okhttp's
 * two Callback methods lead into those. The response is closed in finally before onSuccess runs,
 * so onSuccess gets only the parsed bean. Exceptions thrown by onSuccess itself are not caught
 * here.
 */
package com.elrotro.mgarden.net;

import com.alibaba.fastjson.JSON;
import com.elrotro.mgarden.bean.BResponceBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses a successful reply's body into the given bean class and hands it to onSuccess; a failed
 * call, an HTTP error or a body that does not parse goes to onFailure. Both run on okhttp's thread.
 */
public abstract class HttpCallback<T extends BResponceBean> implements Callback {
    /**
     * Needed because T is erased at runtime; fastjson builds the result from this class.
     */
    private final Class<T> beanClass;

    public HttpCallback(Class<T> beanClass) {
        this.beanClass = beanClass;
    }

    public abstract void onSuccess(T result);

    /**
     * Ignores failures by default; override it to react.
     */
    public void onFailure(IOException e) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        T result;
        try {
            // A non-2xx code such as 500 becomes IOException("Unexpected code 500") and reaches
            // onFailure.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response.code());
            }
            // Reads the whole body into one string before parsing.
            result = JSON.parseObject(response.body().string(), beanClass);
            // fastjson yields null for an empty body, so that case counts as a failure too.
            if (result == null) {
                throw new IOException("Empty reply");
            }
        } catch (IOException e) {
            onFailure(e);
            return;
        } catch (RuntimeException e) {
            onFailure(new IOException(e));
            return;
        } finally {
            // Runs on the early returns as well as before onSuccess.
            response.close();
        }
        // Outside the try, so an exception from onSuccess is not reported through onFailure.
        onSuccess(result);
    }
}
