package com.huawei.avenuesearch.utility;

import com.google.gson.Gson;

/**
 * One shared Gson with Gson's defaults.
 */
public class GsonAdapter {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
