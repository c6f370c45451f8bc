/*
 * Routes the app's launch: an existing Firebase session skips the form entirely, and otherwise the
 * form checks its input and signs in asynchronously. A successful sign-in leads to UpdateActivity
 * and closes this screen, while a failure shows the error in an alert.
 */
package io.cynotix.prayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import io.cynotix.prayer.databinding.ActivitySignInBinding;
import io.cynotix.prayer.update.UpdateActivity;

/**
 * The launcher. A signed-in user goes straight on to the update gate; anyone else signs in with an
 * email and a password first.
 */
public class SignInActivity extends BaseActivity {
    ActivitySignInBinding binding;
    /**
     * Obtained at field initialisation, before onCreate runs.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is inflated, so binding stays null on this path and the form
        // is never shown.
        if (mAuth.getCurrentUser() != null) {
            goOn();
            return;
        }
        binding = ActivitySignInBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed but the password is not, so spaces count as part of a
                // password.
                String email = binding.editTextEmail.getText().toString().trim();
                String password = binding.editTextPassword.getText().toString();
                // Blank check after trimming: an email of "   " becomes empty and shows the alert
                // without contacting the server.
                if (email.isEmpty() || password.isEmpty()) {
                    showAlert("Sign In Error", "Please enter your email and password!", null);
                    return;
                }
                // Closes the keyboard before the request runs, so it does not cover the alert or
                // the next screen.
                hideSoftKeyBoard();
                mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The Task listener runs on the main thread by default, so UI calls here
                        // need no thread switch.
                        if (task.isSuccessful()) {
                            goOn();
                        } else {
                            // On failure the exception's message is shown as it is.
                            showAlert("Sign In Error", task.getException().getMessage(), null);
                        }
                    }
                });
            }
        });
    }

    private void goOn() {
        startActivity(new Intent(this, UpdateActivity.class));
        // finish takes this screen off the back stack, so Back from the next screen does not
        // return to the form.
        finish();
    }
}
