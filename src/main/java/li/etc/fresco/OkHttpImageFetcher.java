/*
 * Lets Fresco's image pipeline fetch network images through an OkHttpClient the caller supplies,
 * so that client's settings apply to image requests.
 */
package li.etc.fresco;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;

import okhttp3.OkHttpClient;

/**
 * Fresco network fetcher over the given OkHttpClient; the work is done by Fresco's imagepipeline-okhttp3.
 */
public class OkHttpImageFetcher extends OkHttpNetworkFetcher {
    public OkHttpImageFetcher(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }
}
