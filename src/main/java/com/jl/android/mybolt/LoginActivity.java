/*
 * Collects a phone number and password and, when the device reports a connected network, hands
 * them with the three page addresses to a WebPageAsync task; otherwise it shows a snackbar. The
 * activity_code extra picks the mode: 104 arrives with a number that is filled in and locked,
 * while any other value, 102 by default, leaves the field editable. What happens after the task
 * starts is up to WebPageAsync, which receives this activity.
 */
package com.jl.android.mybolt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jl.android.mybolt.utils.ConnectionDetector;

public class LoginActivity extends AppCompatActivity {

    /**
     * These are handed to the task in this order: the entry page, the login form target, then the
     * services page.
     */
    private final String URL = "https://www.bolt.id/my-bolt";
    private final String URLPOST = "https://www.bolt.id/my-bolt.login";
    private final String URLINFO = "https://www.bolt.id/my-bolt-info-layanan";
    private CoordinatorLayout coordinatorLayout;
    private EditText etMsisdn;
    private EditText etPassword;
    private ConnectionDetector cd;
    private int activityCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        etMsisdn = (EditText) findViewById(R.id.et_msisdn);
        etPassword = (EditText) findViewById(R.id.et_password);
        cd = new ConnectionDetector(getApplicationContext());
        // A missing extra reads as 102, the same code the add button sends.
        activityCode = getIntent().getIntExtra("activity_code", 102);
        if (activityCode == 104) {
            etMsisdn.setText(getIntent().getStringExtra("msisdn"));
            // Disabled so the edit flow keeps the stored number and the password is the only
            // input.
            etMsisdn.setEnabled(false);
        }
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of
                    // waiting in the default serial queue. Field text is read at click time, so
                    // whatever is typed before the tap is what gets sent.
                    new WebPageAsync(LoginActivity.this, null, etMsisdn.getText().toString(),
                            etPassword.getText().toString(), activityCode)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, URLPOST, URLINFO);
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
