package io.cynotix.prayer;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shared helpers of the app's activities: closing the soft keyboard and showing a simple alert.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public void hideSoftKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An alert with one Ok button; okListener may be null when Ok only closes it.
     */
    public void showAlert(String title, String message, DialogInterface.OnClickListener okListener) {
        // Built on this activity, so the dialog belongs to its window and ends with it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", okListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
