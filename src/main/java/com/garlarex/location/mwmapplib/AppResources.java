package com.garlarex.location.mwmapplib;

/**
 * Resource ids of the library under the names the code uses; each hands on R's id.
 */
public final class AppResources {

    public static final class StringRes {
        public static final int app_name = R.string.app_name;
        public static final int messageInternalError = R.string.messageInternalError;
        public static final int https_url = R.string.https_url;
        public static final int GOOGLE_PROJECT_ID = R.string.GOOGLE_PROJECT_ID;
    }

    public static final class string {
        public static final int app_name = R.string.app_name;
        public static final int GOOGLE_PROJECT_ID = R.string.GOOGLE_PROJECT_ID;
    }

    public static final class color {
        public static final int status_bar_color = R.color.status_bar_color;
    }

    public static final class drawable {
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_launcher_notification_lollipop = R.drawable.ic_launcher_notification_lollipop;
        public static final int ic_launcher_offline = R.drawable.ic_launcher_offline;
        public static final int ic_launcher_ofline_notification_lollipop = R.drawable.ic_launcher_ofline_notification_lollipop;
    }

    public static final class Layout {
        public static final int imageupload = R.layout.imageupload;
        public static final int imageview = R.layout.imageview;
    }

    public static final class Id {
        public static final int ImageView = R.id.ImageView;
        public static final int UploadOK = R.id.UploadOK;
        public static final int UploadCancel = R.id.UploadCancel;
        public static final int Caption = R.id.Caption;
        public static final int enlargeImageView = R.id.enlargeImageView;
        public static final int back = R.id.back;
        public static final int txtView = R.id.txtView;
    }
}
