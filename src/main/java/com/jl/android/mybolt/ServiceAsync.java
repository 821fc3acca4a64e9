/*
 * For each account in the database, logs in with its number and decrypted password, scrapes its
 * account info and saves it back. For each account, a new DefaultHttpClient GETs urls[0] for the
 * XSRF-TOKEN cookie and the hidden _token input, POSTs the login form to urls[1], then GETs
 * urls[0] again to read the user name. It then GETs urls[2] and flattens its tables into one
 * string. The record is inserted or updated and a notification posted. Accounts that fail a
 * network step are skipped. onPostExecute then closes the database and notifies the listener
 * unless the code is 100.
 */
package com.jl.android.mybolt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jl.android.mybolt.model.Bolt;
import com.jl.android.mybolt.utils.Encryptor;
import com.jl.android.mybolt.utils.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServiceAsync extends AsyncTask<String, String, String> {

    private final String ALERT_ELEMENT_ID = "alert-danger";
    private final String INFO_ELEMENT_ID = "info1";
    private final String USER_ELEMENT_ID = "userName";
    private final String TABLE_ELEMENT_ID = "div.table";
    private final String COLUMN_ELEMENT_ID = "td";
    private final String TOKEN = "_token";
    private String tempResponse = "";
    /**
     * Outcome of the most recent account: 1 when the page had no token, 2 when login showed no
     * user name, 0 after an update.
     */
    private int status = 0;
    private String CSRFTOKEN;
    private String msisdn;
    private String password;
    private String name;
    private String hiddenToken;
    private DefaultHttpClient httpClient;
    private Document doc;
    private Element el;
    private Context context;
    private OnTaskCompleted listener;
    private DatabaseHelper db;
    private int activityCode;
    private ArrayList<Bolt> mBoltArrayList;

    public ServiceAsync() {

    }

    /**
     * With this constructor there is no listener; onPostExecute skips the callback only when
     * activityCode is 100.
     */
    public ServiceAsync(Context context, int activityCode) {
        this.context = context;
        this.activityCode = activityCode;
        db = new DatabaseHelper(this.context.getApplicationContext());
    }

    public ServiceAsync(Context context, OnTaskCompleted listener, int activityCode) {
        this.context = context;
        this.listener = listener;
        this.activityCode = activityCode;
        db = new DatabaseHelper(this.context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... urls) {
        // The accounts are read once before the loop, and each one gets its own client so cookies
        // from one login do not reach the next.
        mBoltArrayList = db.getAllBolts();
        for (int i = 0; i < mBoltArrayList.size(); i++) {
            HttpResponse response;
            msisdn = mBoltArrayList.get(i).getMsisdn();
            password = Encryptor.decryptIt(mBoltArrayList.get(i).getPassword());
            String responseBody = "";
            httpClient = new DefaultHttpClient();
            try {
                // If the first GET fails, that account is skipped before any login attempt.
                response = httpClient.execute(new HttpGet(urls[0]));
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            CookieStore cookieStore = httpClient.getCookieStore();
            List<Cookie> cookies = cookieStore.getCookies();
            // The last cookie named XSRF-TOKEN wins; if none is present, CSRFTOKEN keeps its
            // earlier value.
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("XSRF-TOKEN")) {
                    CSRFTOKEN = cookie.getValue();
                }
            }
            try {
                responseBody = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            doc = Jsoup.parse(responseBody);
            // name*= matches any input whose name contains _token, and the first one is used. A
            // missing input gives an empty token, which sets status 1 and skips the login.
            el = doc.select("input[name*=" + TOKEN + "]").first();
            hiddenToken = el == null ? "" : el.attr("value");
            if (!hiddenToken.equals("")) {
                HttpPost httppost = new HttpPost(urls[1]);
                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.setHeader("Cookie", CSRFTOKEN);
                try {
                    // The capacity of 2 is only a hint, and the list grows to the three fields the
                    // form sends.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair(TOKEN, hiddenToken));
                    nameValuePairs.add(new BasicNameValuePair("nomor", msisdn));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = httpClient.execute(httppost);
                    responseBody = EntityUtils.toString(response.getEntity());
                    Log.d("response", responseBody);
                    doc = Jsoup.parse(responseBody);
                    // The text of any alert-danger element in the login response is kept in
                    // tempResponse.
                    tempResponse = doc.getElementsByClass(ALERT_ELEMENT_ID).text();
                    // The login page is fetched again in the same session; if it has no userName
                    // element, the login is treated as failed and the account is skipped with
                    // status 2.
                    response = httpClient.execute(new HttpGet(urls[0]));
                    responseBody = EntityUtils.toString(response.getEntity());
                    doc = Jsoup.parse(responseBody);
                    Elements username = doc.getElementsByClass(USER_ELEMENT_ID);
                    Log.d("response", username.text());
                    if (username.size() == 0) {
                        status = 2;
                        continue;
                    }
                    name = username.text();
                } catch (ClientProtocolException e) {
                    continue;
                } catch (IOException e) {
                    continue;
                }
                try {
                    response = httpClient.execute(new HttpGet(urls[2]));
                    responseBody = EntityUtils.toString(response.getEntity());
                    doc = Jsoup.parse(responseBody);
                    // Without an info1 element the account is skipped and nothing is saved.
                    el = doc.getElementById(INFO_ELEMENT_ID);
                    if (el == null) {
                        continue;
                    }
                    doc = Jsoup.parse(el.html());
                    Elements tables = doc.select(TABLE_ELEMENT_ID);
                    String value = "";
                    // Cells are joined with # and tables with ;, and trailing separators are
                    // trimmed. For example, a table with cells A and B plus a table with cell C
                    // give "A#B", then "A#B;C". Tables whose cells have no text are left out.
                    for (Element table : tables) {
                        String tempValue = "";
                        doc = Jsoup.parse(table.html());
                        Elements columns = doc.select(COLUMN_ELEMENT_ID);
                        if (!columns.text().equals("")) {
                            for (Element column : columns) {
                                tempValue = tempValue + column.text() + "#";
                            }
                            if (!tempValue.equals("")) {
                                tempValue = tempValue.substring(0, tempValue.length() - 1);
                                Log.d("value", tempValue);
                            }
                            value = value + tempValue + ";";
                        }

                    }
                    if (!value.equals("")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    Log.d("value", value);
                    // A number with no stored record is inserted; otherwise the existing id is
                    // kept and the row updated with the new name and info.
                    if (db.getBoltByMsisdnCount(msisdn) < 1) {
                        Bolt newBolt = new Bolt(msisdn, password, name, value);
                        db.createBolt(newBolt);
                    } else {
                        status = 0;
                        Bolt oldBolt = db.getBoltByMsisdn(msisdn);
                        Bolt updateBolt = new Bolt(oldBolt.getId(), msisdn, password, name, value);
                        db.updateBolt(updateBolt);
                    }
                    // One notification is posted for each account whose info was saved.
                    NotificationHelper.notifyme(context, msisdn, value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                status = 1;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after every account has been processed, so the database is
        // closed before the listener reloads from it.
        db.closeDB();
        if (activityCode != 100) {
            listener.onTaskCompleted(activityCode);
        }
    }
}
