package com.allara.teamwork.net;

import static org.junit.Assert.assertTrue;

import com.allara.teamwork.TestServer;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class, manifest = org.robolectric.annotation.Config.NONE)
public class ServerTrialTest {
    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void trust() throws Exception {
        TestServer.start();
        String base = TestServer.get().getBaseUrl();
        System.out.println("PROVIDERS " + java.util.Arrays.toString(java.security.Security.getProviders()));
        OkHttpClient client = new OkHttpClient.Builder().build();
        Response r = client.newCall(new Request.Builder().url(base + "organization/api/school/list")
                .post(new FormBody.Builder().build()).build()).execute();
        String body = r.body().string();
        System.out.println("OKHTTP " + body);
        assertTrue(body.contains("NORTH"));
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "files/x").openConnection();
        System.out.println("URLCONN " + c.getResponseCode());
    }
}
