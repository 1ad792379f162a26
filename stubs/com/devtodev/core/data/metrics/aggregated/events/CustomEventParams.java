/*
 * Stand-in for DevToDev's CustomEventParams (the SDK is not served here): the named parameters of
 * a custom event; a name put again keeps its last value.
 */
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEventParams {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void putString(String name, String value) {
        params.put(name, value);
    }

    public int getParamsCount() {
        return params.size();
    }

    public Map<String, String> getParams() {
        return new LinkedHashMap<String, String>(params);
    }
}
