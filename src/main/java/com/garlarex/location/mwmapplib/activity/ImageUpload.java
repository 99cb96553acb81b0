/*
 * Previews a picture chosen for upload, taken from the launching intent's path extra, and lets the
 * user type a caption for it. OK returns result code 4 with the caption, the original path and
 * event ok; Cancel returns result code 1 with only event cancel. The preview is decoded and scaled
 * to the screen the same way ImageEnlarge does it. A caption that reaches 50 characters shows a
 * message read from the app's preferences.
 */
package com.garlarex.location.mwmapplib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.MessageKey;

import java.io.File;

public class ImageUpload extends Activity {


    public void onCreate(Bundle savedInstanceState) {
        int heightPixels;
        int widthPixels;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageupload);
        final  ImageView imageView = (ImageView)findViewById(R.id.ImageView);
        Button buttonOK = (Button)findViewById(R.id.UploadOK);
        Button buttonCancel = (Button)findViewById(R.id.UploadCancel);
        final EditText captionView = (EditText)findViewById(R.id.Caption);
        final String path = getIntent().getStringExtra("path");
        final File file = new File(path);
        DisplayMetrics matrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrix);

        if (matrix.heightPixels > 0){
            heightPixels = matrix.heightPixels;
        }else{
            heightPixels = 600;
        }
        if (matrix.widthPixels > 0){
            widthPixels = matrix.widthPixels;
        }else{
            widthPixels = 600;
        }
        // Decoding is attempted even when the file is absent; a null bitmap simply leaves the
        // preview empty.
        Bitmap bitmap =  AppHelper.decodeSampledBitmap(file, widthPixels,heightPixels);
        if(bitmap != null){
            imageView.setImageBitmap(AppHelper.scaleBitmap(bitmap,widthPixels,heightPixels));
        }

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String caption =  captionView.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("caption",caption);
                intent.putExtra("path",path);
                intent.putExtra("event","ok");
                // Callers can tell the outcomes apart by result code as well as by the event
                // extra, so 4 and 1 must stay distinct.
                setResult(4,intent);
                finish();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("event", "cancel");
                setResult(1, intent);
                finish();
            }
        });

        captionView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The check is for exactly 50, so the error appears when typing or pasting reaches
                // that length; a change that skips past 50, such as a paste that takes the text
                // from 40 to 60 characters, never triggers it.
                if(charSequence.length() == 50){
                    String errorMsg = AppPreferences.getInstance().getStringPref(MessageKey.MAX_CAPTION_SIZE_ERROR.getValue());
                    captionView.setError(errorMsg);
                }
            }
        });

    }
}
