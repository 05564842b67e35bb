// Stand-in for Firebase's push message (the push service can't be reached here): a data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }
}
