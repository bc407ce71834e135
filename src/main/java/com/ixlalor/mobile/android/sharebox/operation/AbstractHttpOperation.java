/*
 * Shared base for HTTP operations: the constructor fixes the resource URL, init injects the
 * requester, JSON transformer, image loader and path service, and subclasses implement execute
 * using those fields. Subclasses that call advHttpRequester need init to run before execute, since
 * the constructor leaves it null. The list and map helpers build request parameters from varargs.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.operation.core.impl.HttpOperation;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.PathService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractHttpOperation extends HttpOperation {

    public static final String CHARSET = "UTF-8";

    private static final long serialVersionUID = -1392395834935082168L;

    protected AdvHttpRequester advHttpRequester;

    protected String resourceUrl;

    protected JsonTransformer beanJsonTransformer;

    protected AdvImageLoader advImageLoader;

    protected PathService pathService;

    protected AbstractHttpOperation(final String resourceUrl) {
        // A null URL is rejected at construction, so getResourceUrl cannot return null unless
        // setResourceUrl later stores one.
        if (resourceUrl == null) {
            throw new IllegalArgumentException("resourceUrl is null");
        }
        this.resourceUrl = resourceUrl;
    }

    public void init(final AdvHttpRequester advHttpRequester, final JsonTransformer beanJsonTransformer,
            final AdvImageLoader advImageLoader, final PathService pathService) {
        this.advHttpRequester = advHttpRequester;
        this.beanJsonTransformer = beanJsonTransformer;
        this.advImageLoader = advImageLoader;
        this.pathService = pathService;
    }

    @Override
    public abstract Object execute() throws AdvHttpException, IOException;

    protected void setResourceUrl(final String url) {
        this.resourceUrl = url;
    }

    @Override
    public String getResourceUrl() {
        return resourceUrl;
    }

    /**
     * Null values are dropped rather than stored: list("a", null, "b") yields [a, b].
     */
    protected List<String> list(final String... values) {
        final List<String> list = new ArrayList<String>();
        for (final String value : values) {
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    protected HashMap<String, String> map(final String... values) {
        // Arguments are read as alternating key, value pairs, and an odd count throws. map("k1",
        // "v1", "k2", "v2") gives {k1=v1, k2=v2}, and a repeated key keeps its last value.
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException(values + " must be key/value array");
        }
        final HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < values.length; i += 2) {
            result.put(values[i], values[i + 1]);
        }
        return result;
    }

    /**
     * Same pairing rule as the String overload; a call whose arguments are all Strings resolves to
     * that more specific overload instead.
     */
    protected HashMap<Object, Object> map(final Object... values) {
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException(values + " must be key/value array");
        }
        final HashMap<Object, Object> result = new HashMap<Object, Object>();
        for (int i = 0; i < values.length; i += 2) {
            result.put(values[i], values[i + 1]);
        }
        return result;
    }

}
