// Plain stand-in for the Google Play services client class InstanceID (the real one gets its tokens
// from Google's servers through the Play services app, absent here). The instance id is made once per
// process; a token names the instance and the sender it was asked for.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance = null;
    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null)
            instance = new InstanceID();
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Scope and extras are ignored and no network call is made, unlike Play services, which
        // fetches tokens from Google.
        return id + ":" + authorizedEntity;
    }
}
