package com.ixnefen.mobicare.utils;

import android.content.Context;

import com.ixnefen.mobicare.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    private static Retrofit retrofit;
    // the server address is a setting: -Dmobicare.server.url=... (the stand-in server in stubs/server)
    private static final String BASE_URL = System.getProperty("mobicare.server.url", "http://203.0.113.10/mobicare/dashboard/");
    private static OkHttpClient.Builder httpClientBuilder;

    /**
     * get retrofit instance
     * create an object of http client builder
     * timeout setting
     *
     * @return retrofit
     */
    public static Retrofit getRetrofitInstance(Context context) {
        if (retrofit == null) {
            //use timeout settings
            httpClientBuilder = new OkHttpClient
                    .Builder()
                    .readTimeout(30, TimeUnit.SECONDS);

            //init http logging
            initHttpLogging();

            //set SSL
            initSSL(context);

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    //ssl check
                    .client(httpClientBuilder.build())
                    .build();
        }
        return retrofit;
    }

    /**
     * get apiService during retrofit instance
     *
     * @return apiservice
     */
    public static ApiService getApiService(Context context) {
        return getRetrofitInstance(context).create(ApiService.class);
    }


    /**
     * create logging interceptor (not attached to the client)
     */
    private static void initHttpLogging() {
        //set logging level for http logging
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * set SSL
     */
    private static void initSSL(Context context) {
        SSLContext sslContext = null;
        try {
            sslContext = createSslContext(context.getResources().openRawResource(R.raw.rentpay_co_ug));
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException |
                NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (java.security.cert.CertificateException e) {
            e.printStackTrace();
        }

        if (sslContext != null) {
            httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), systemDefaultTrustManager());
        }
    }


    /**
     * Builds an SSLContext that trusts the certificate read from the given stream.
     */
    private static SSLContext createSslContext(InputStream inputStream) throws CertificateException, IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException, java.security.cert.CertificateException {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try {
            ca = cf.generateCertificate(inputStream);
        } catch (java.security.cert.CertificateException e) {
            e.printStackTrace();
            ca = null;
        } finally {
            inputStream.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }
}
