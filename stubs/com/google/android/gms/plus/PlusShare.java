/*
 * Stand-in for the Google+ share builder of Play services: builds a plain ACTION_SEND intent
 * with the type and the content URL as its text.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Context context) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(uri));
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
