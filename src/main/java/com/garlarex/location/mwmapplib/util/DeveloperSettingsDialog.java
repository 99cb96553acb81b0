/*
 * Builds three AlertDialogs on the given context, each reading and writing the AppPreferences
 * singleton. The first edits the server URL and saves it on Save. The second is a password prompt
 * that compares the entry with the stored developer password, and only when that check passes does
 * it open a form for three numeric developer settings. Cancel only dismisses a dialog and saves
 * nothing. AppPreferences must be initialised before any public method runs, since each one calls
 * getInstance.
 */
package com.garlarex.location.mwmapplib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;

/**
 * Dialogs for the server URL and, behind the developer password, the developer settings.
 */
public class DeveloperSettingsDialog {

    private final Context context;

    public DeveloperSettingsDialog(Context context) {
        this.context = context;
    }

    /**
     * Makes an EditText on the dialog's context, pre-filled with value and showing hint while
     * empty. inputType picks the keyboard and, for the password variation, masks the text.
     */
    private EditText field(String hint, String value, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(inputType);
        return field;
    }

    public void showUrlDialog() {
        final EditText url = field("Server URL", AppPreferences.getInstance().getErtUrl(), InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(context).setTitle("Server URL").setView(url)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed before the URL is stored, e.g. "  abc
                        // " is saved as "abc". An empty entry is stored as empty.
                        AppPreferences.getInstance().setErtUrl(url.getText().toString().trim());
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    public void showPasswordDialog() {
        final EditText password = field("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(context).setTitle("Developer options").setView(password)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null stored password refuses every entry, an empty one included.
                        // Otherwise the match is exact and case-sensitive, with no trimming. On
                        // refusal only a warning is logged and the dialog closes.
                        String expected = AppPreferences.getInstance().getDeveloperPassword();
                        if (expected != null && expected.equals(password.getText().toString())) {
                            showDeveloperSettings();
                        } else {
                            Logger.warn("Developer options refused: wrong password.");
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void showDeveloperSettings() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Each field starts with the current stored value as text, so Save with no edits writes
        // the same numbers back.
        final EditText mock = field("Mock location check (0 = on)", String.valueOf(prefs.getMockSettings()), InputType.TYPE_CLASS_NUMBER);
        final EditText certi = field("Certificate type", String.valueOf(prefs.getTypeOfCerti()), InputType.TYPE_CLASS_NUMBER);
        final EditText timer = field("Server request timeout (ms)", String.valueOf(prefs.getServerRequestTimer()), InputType.TYPE_CLASS_NUMBER);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mock);
        layout.addView(certi);
        layout.addView(timer);
        new AlertDialog.Builder(context).setTitle("Developer options").setView(layout)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The values are parsed and stored one after another. If, say, the timer
                        // text is empty or not a number, the mock and certificate values are
                        // already saved when the exception skips the rest, and only an error is
                        // logged.
                        try {
                            AppPreferences.getInstance().setMockSettings(Integer.valueOf(mock.getText().toString()));
                            AppPreferences.getInstance().setTypeOfCerti(Integer.valueOf(certi.getText().toString()));
                            // Long.valueOf accepts values beyond int range, such as "3000000000",
                            // which the two int fields above would refuse.
                            AppPreferences.getInstance().setServerRequestTimer(Long.valueOf(timer.getText().toString()));
                        } catch (NumberFormatException e) {
                            Logger.error("Developer settings not saved: {}", e.getMessage());
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }
}
