/*
 * Signs a user in against the login endpoint and routes the result. Local checks stop empty fields
 * before any request; the response, whether success or error body, is decoded into UserLoginData,
 * and a token sends the user on to StartUpActivity while field errors go back to the form. The
 * two-factor field stays hidden until the server says it is required, after which its value goes
 * with every attempt.
 */
package com.zallazo.app.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zallazo.app.R;
import com.zallazo.app.StartUpActivity;
import com.zallazo.app.data.UserLoginData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.rest.API;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Username and password, and the two-factor code once the server asks for it. A token is stored
 * and the start goes on through StartUpActivity; otherwise the server's messages are shown at
 * their fields.
 */
public class LoginActivity extends AppCompatActivity {

    EditText username, password, code;
    TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        code = findViewById(R.id.login_code);
        message = findViewById(R.id.login_message);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // The username is trimmed but the password is sent exactly as typed.
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        // Clears the previous attempt's general message before anything else.
        message.setText("");
        if (TextUtils.isEmpty(user)) {
            username.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            password.setError(getString(R.string.error_field_required));
            return;
        }
        // Passes null as the code while the field is hidden, and the trimmed text once showErrors
        // has made it visible.
        String twoFactor = code.getVisibility() == View.VISIBLE ? code.getText().toString().trim() : null;
        API.callType().login(user, pass, twoFactor).enqueue(new Callback<UserLoginData>() {
            // Runs on the main thread because API.create posts callbacks there, so views can be
            // changed directly.
            @Override
            public void onResponse(Call<UserLoginData> call, Response<UserLoginData> response) {
                UserLoginData data = response.body();
                try {
                    // Error statuses leave body() null, so the error body is parsed with the same
                    // class; if it is missing or not valid JSON the exception is caught and data
                    // stays null.
                    if (data == null) {
                        data = new Gson().fromJson(response.errorBody().charStream(), UserLoginData.class);
                    }
                } catch (Exception e) {
                    data = null;
                }
                // A token wins even if error lists are present; only a body without a token shows
                // field errors.
                if (data != null && data.getToken() != null) {
                    new SecurePreference(getApplicationContext()).setUserToken(data.getToken());
                    startActivity(new Intent(LoginActivity.this, StartUpActivity.class));
                    // Finishing removes the login screen from the back stack.
                    finish();
                } else if (data != null) {
                    showErrors(data);
                } else {
                    // Neither body could be read.
                    message.setText(R.string.unable_to_connect_server);
                }
            }

            @Override
            public void onFailure(Call<UserLoginData> call, Throwable t) {
                message.setText(R.string.unable_to_connect_server);
            }
        });
    }

    /**
     * Per-field lists go to their inputs joined by newlines; non-field and recaptcha messages
     * share the message line, which is set even when empty.
     */
    private void showErrors(UserLoginData data) {
        if (data.getUsername() != null) {
            username.setError(TextUtils.join("\n", data.getUsername()));
        }
        if (data.getPassword() != null) {
            password.setError(TextUtils.join("\n", data.getPassword()));
        }
        List<String> general = new ArrayList<>();
        if (data.getNonFieldErrors() != null) {
            general.addAll(data.getNonFieldErrors());
        }
        if (data.getRecaptcha() != null) {
            general.addAll(data.getRecaptcha());
        }
        message.setText(TextUtils.join("\n", general));
        // Boolean.TRUE.equals treats a missing flag as false; the field is never hidden again
        // here.
        if (Boolean.TRUE.equals(data.getRequiresTwoFactor())) {
            code.setVisibility(View.VISIBLE);
        }
    }
}
