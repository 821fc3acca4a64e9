/*
 * Logs in to a website with a stored msisdn and password on a background thread, scrapes an
 * information page and saves the result in the local database. doInBackground first fetches
 * urls[0] to get the XSRF-TOKEN cookie and a hidden form token. It then posts the credentials with
 * that token to urls[1] and fetches urls[0] again to read the user name. Last, it fetches urls[2]
 * and flattens that page's tables into one string. The background work records its outcome only in
 * the status field, which onPostExecute reads on the UI thread to choose a message, finish the
 * activity or notify the listener.
 */
package com.jl.android.mybolt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import com.jl.android.mybolt.model.Bolt;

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

/**
 * Loads page from a website
 */
public class WebPageAsync extends AsyncTask<String, String, String> {

    private CoordinatorLayout coordinatorLayout;
    private Context context;
    private OnTaskCompleted listener;
    /**
     * Outcome code read by onPostExecute: 0 success, 1 first request failed or no hidden token, 2
     * login not accepted, 3 record already stored and this activityCode may not update it, 4 a
     * later request failed or the info element was missing.
     */
    private int status;
    private ProgressDialog mProgressDialog;
    private DatabaseHelper db;
    /**
     * One client serves every request, so cookies set by the first GET are sent again with the
     * POST and the later GETs.
     */
    private DefaultHttpClient httpClient;
    private Document doc;
    private Element el;
    private String hiddenToken;
    private String msisdn;
    private String password;
    private String name;
    private final String ALERT_ELEMENT_ID = "alert-danger";
    private final String INFO_ELEMENT_ID = "info1";
    private final String USER_ELEMENT_ID = "userName";
    private final String TABLE_ELEMENT_ID = "div.table";
    private final String COLUMN_ELEMENT_ID = "td";
    private final String TOKEN = "_token";
    /**
     * Value of the XSRF-TOKEN cookie from the first GET; it stays null if no cookie has that name.
     */
    private String CSRFTOKEN;
    /**
     * Alert text from the login response; it is shown as the message only when status is 2.
     */
    private String tempResponse = "";
    /**
     * Chooses both the update rule in doInBackground and the reaction in onPostExecute (102, 103
     * or 104 in the code below).
     */
    private int activityCode;

    /**
     * The context is cast to Activity to find the coordinator layout, so it must be an Activity.
     * The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
     */
    public WebPageAsync(Context context, OnTaskCompleted listener, String msisdn, String password, int activityCode) {
        this.status = 0;
        this.context = context;
        this.listener = listener;
        this.activityCode = activityCode;
        coordinatorLayout = (CoordinatorLayout) ((Activity) context).findViewById(R.id.coordinatorLayout);
        db = new DatabaseHelper(this.context.getApplicationContext());
        this.msisdn = msisdn;
        this.password = password;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Loading..");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute(){
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(final String... urls) {
        // Starts empty, so if reading the first body fails, Jsoup parses an empty page, finds no
        // token and the task ends with status 1.
        String response  = "";
        // Create a new HttpClient and Post Header
        httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            //get first page
            HttpGet httpGet = new HttpGet(urls[0]);
            httpResponse = httpClient.execute(httpGet);
        } catch (IOException e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
            status = 1;
            return null;
        }

        //get token from cookie
        CookieStore cookieStore = httpClient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();
        // If more than one cookie has this name, the last one read wins.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("XSRF-TOKEN")) {
                CSRFTOKEN = cookie.getValue();
            }
        }

        try {
            response = EntityUtils.toString(httpResponse.getEntity());
        } catch (IOException e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
        }
        doc = Jsoup.parse(response);
        // The attribute-contains selector matches any input whose name includes "_token", and only
        // the first match is used.
        el = doc.select("input[name*=" + TOKEN + "]").first();
        hiddenToken = el == null ? "" : el.attr("value");

        if (!hiddenToken.equals("")) {
            //if token exist

            HttpPost httppost = new HttpPost(urls[1]);

            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setHeader("Cookie", CSRFTOKEN);

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // The form carries three urlencoded fields: the hidden token, "nomor" with the
                // msisdn, and "password".
                nameValuePairs.add(new BasicNameValuePair(TOKEN, hiddenToken));
                nameValuePairs.add(new BasicNameValuePair("nomor", msisdn));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse httpResponsePost = httpClient.execute(httppost);
                response = EntityUtils.toString(httpResponsePost.getEntity());
                Log.d("response", response);

                doc = Jsoup.parse(response);
                // The alert text is captured before the result is known; it is kept for the status
                // 2 message.
                tempResponse = doc.getElementsByClass(ALERT_ELEMENT_ID).text();

                //check here if user/phone/password is correct
                HttpGet httpGet2 = new HttpGet(urls[0]);
                HttpResponse httpResponseGet = httpClient.execute(httpGet2);
                doc = Jsoup.parse(EntityUtils.toString(httpResponseGet.getEntity()));
                Elements userEl = doc.getElementsByClass(USER_ELEMENT_ID);
                Log.d("response", userEl.text());

                if (userEl.size() != 0) {
                    name = userEl.text();

                    //add data to db if login success
                    try {
                        HttpGet httpGet3 = new HttpGet(urls[2]);
                        HttpResponse httpResponseGet2 = httpClient.execute(httpGet3);
                        doc = Jsoup.parse(EntityUtils.toString(httpResponseGet2.getEntity()));
                        el = doc.getElementById(INFO_ELEMENT_ID);
                        if (el == null) {
                            status = 4;
                            return null;
                        }

                        // The info element's inner HTML is parsed again so the following table
                        // select only searches inside it.
                        doc = Jsoup.parse(el.html());
                        Elements tables = doc.select(TABLE_ELEMENT_ID);
                        String value = "";
                        // Example: two tables with cells "A","B" and "C","D" give valueColumn
                        // "A#B#", trimmed to "A#B". That makes value "A#B;C#D;", which the final
                        // trim turns into "A#B;C#D".
                        for (Element table : tables) {
                            String valueColumn = "";

                            doc = Jsoup.parse(table.html());
                            Elements columns = doc.select(COLUMN_ELEMENT_ID);

                            // A table whose td cells hold no text adds nothing to value, not even
                            // a separator.
                            if (!columns.text().equals("")) {
                                for (Element column : columns){
                                    valueColumn += column.text() + "#";
                                }

                                if (!valueColumn.equals("")) {
                                    valueColumn = valueColumn.substring(0, valueColumn.length()-1);
                                    Log.d("value", valueColumn);
                                }

                                value += valueColumn + ";";
                            }
                        }

                        if (!value.equals("")) {
                            value = value.substring(0, value.length()-1);
                        }
                        Log.d("value", value);

                        // With no stored record for this msisdn, a new one is inserted for any
                        // activityCode and status stays 0.
                        if (db.getBoltByMsisdnCount(msisdn) < 1) {
                            Bolt bolt = new Bolt(msisdn, password, name, value);
                            db.createBolt(bolt);
                        } else {
                            // An existing record is replaced, keeping its stored id, only for
                            // codes 103 and 104; any other code sets status 3 and writes nothing.
                            if (activityCode == 104 || activityCode == 103) {
                                status = 0;
                                Bolt oldBolt = db.getBoltByMsisdn(msisdn);
                                Bolt bolt = new Bolt(oldBolt.getId(), msisdn, password, name, value);
                                db.updateBolt(bolt);
                            } else {
                                status = 3;
                            }
                        }
                    } catch (IOException e) {
                        mProgressDialog.dismiss();
                        e.printStackTrace();
                        status = 4;
                    }
                } else {
                    status = 2;
                }
            } catch (ClientProtocolException e) {
                mProgressDialog.dismiss();
                status = 4;
            } catch (IOException e) {
                mProgressDialog.dismiss();
                status = 4;
            }
        } else {
            //if token does not exist
            status = 1;
        }

        // The result is always null; callers learn the outcome only through status.
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // The dialog is dismissed and the database helper closed here for every status.
        mProgressDialog.dismiss();
        db.closeDB();
        String responseMsg = "";
        if (status == 0) {
            // On success, codes 102 and 104 also show a toast and finish the activity; other codes
            // get the refresh message in the snackbar only.
            if (activityCode == 102 || activityCode == 104) {
                responseMsg = context.getString(R.string.success_get_data);
                Toast.makeText(context, responseMsg, Toast.LENGTH_LONG).show();
                ((Activity) context).finish();
            } else {
                responseMsg = context.getString(R.string.success_refresh_data);
            }
        } else if (status == 1) {
            responseMsg = context.getString(R.string.err_get_token);
        } else if (status == 2) {
            // The scraped alert text is shown as is and may be empty.
            responseMsg = tempResponse;
        } else if (status == 3) {
            responseMsg = context.getString(R.string.err_msisdn_already_exist);
        } else if (status == 4) {
            responseMsg = context.getString(R.string.err_get_data);
        }

        // Only code 103 calls the listener, whatever the status.
        if (activityCode == 103) {
            listener.onTaskCompleted(activityCode);
        }

        // The snackbar is shown for every status, including after finish() on success.
        final Snackbar snackbar = Snackbar
            .make(coordinatorLayout, responseMsg, Snackbar.LENGTH_LONG);

        snackbar.show();
    }
}
