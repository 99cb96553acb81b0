/*
 * Shows one stored image full-screen with its caption; both come from the launching intent's path
 * and caption extras. The image is decoded at a sample size fitted to the display and then scaled
 * to it. The back button ends the activity with a cancel result.
 */
package com.garlarex.location.mwmapplib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.util.AppHelper;

import java.io.File;

public class ImageEnlarge extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int heightPixels;
        int widthPixels;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        ImageView imageView = (ImageView)findViewById(R.id.enlargeImageView);
        Button button = (Button)findViewById(R.id.back);
        TextView textView = (TextView)findViewById(R.id.txtView);
        String path = getIntent().getStringExtra("path");
        String caption = getIntent().getStringExtra("caption");
        File file = new File(path);
        DisplayMetrics matrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrix);
        // Display metrics can report zero, so each dimension falls back to 600 pixels; a report of
        // 1080 by 0 fits the bitmap to 1080 by 600.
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
        // When the file is missing, neither the image nor the caption is set, and the layout's
        // defaults stay visible.
        if (file.exists()){
            Bitmap bitmap = AppHelper.decodeSampledBitmap(file, widthPixels,heightPixels);
            if(bitmap != null){
                imageView.setImageBitmap(AppHelper.scaleBitmap(bitmap,widthPixels,heightPixels));
            }
            textView.setText(caption);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
            Intent intent = new Intent();
            intent.putExtra("event", "cancel");
            intent.putExtra("path", "");
            intent.putExtra("caption", "");
            // Result code 1 with event cancel and an empty path and caption; ImageUpload uses the
            // same code for its cancel.
            setResult(1, intent);
            finish();
            }
       });
    }



}
