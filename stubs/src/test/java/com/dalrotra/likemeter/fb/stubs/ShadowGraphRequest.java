// Stand-in for the Android host's HttpURLConnection behaviour, as a Robolectric shadow of the
// Facebook SDK's GraphRequest.createConnection: Android ignores setChunkedStreamingMode on a GET,
// while the JDK's connection (used under Robolectric) then refuses every GET. This opens the
// connection with the SDK's headers and leaves chunked mode out.
package com.dalrotra.likemeter.fb.stubs;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent",
                ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
