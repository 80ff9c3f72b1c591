/*
 * Shows a rating prompt from a Builder whose fields are read only in onCreate, so every setter
 * must be called before build() and show(). The positive button stores show_never in the
 * RatingDialog preferences, opens storeUrl when the rating is at least 4, then tells the listener.
 * The dialog stays open after that click; closing it is left to the listener or the user.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Asks for a rating. Rating with the positive button is recorded as show_never in the
 * "RatingDialog" preferences, so that the prompt is not shown again; a rating of 4 or more also
 * opens the store.
 */
public class RatingDialog extends Dialog {

    public interface OnRateListener {
        /**
         * fromStore is true exactly when the store was opened, that is for a rating of 4 or more.
         */
        void onRate(RatingDialog dialog, float rating, boolean fromStore);
    }

    public final Builder builder;

    public RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is a window feature, e.g. 1 (Window.FEATURE_NO_TITLE).
        requestWindowFeature(builder.style);
        // requestWindowFeature must run before setContentView, which is why the style is applied
        // first.
        setContentView(R.layout.dialog_rating);
        ((ImageView) findViewById(R.id.rating_icon)).setImageDrawable(builder.icon);
        ((TextView) findViewById(R.id.rating_message)).setText(builder.message);
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        // The bar starts at the builder's rating, 0 when setRating was never called.
        ratingBar.setRating(builder.rating);
        Button positive = findViewById(R.id.rating_positive);
        positive.setText(builder.positiveText);
        // buttonColor is a colour resource id resolved here, not a colour value.
        positive.setTextColor(ContextCompat.getColor(getContext(), builder.buttonColor));
        positive.setOnClickListener(v -> {
            float rating = ratingBar.getRating();
            // Recorded for every rating, low ones included, before any store is opened.
            getContext().getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putBoolean("show_never", true).apply();
            // Example: 4.0 opens the store, 3.5 does not.
            boolean fromStore = rating >= 4;
            if (fromStore) AppUtils.openUrl(getContext(), builder.storeUrl);
            if (builder.listener != null) builder.listener.onRate(this, rating, fromStore);
        });
    }

    public static class Builder {
        public final Context context;
        public Drawable icon;
        public int style;
        public float rating;
        public String message;
        public int buttonColor;
        public String positiveText;
        /**
         * Opened through AppUtils.openUrl only for ratings of 4 or more.
         */
        public String storeUrl;
        /**
         * Optional; null skips the callback.
         */
        public OnRateListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setRating(float rating) {
            this.rating = rating;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setButtonColor(int buttonColor) {
            this.buttonColor = buttonColor;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setStoreUrl(String storeUrl) {
            this.storeUrl = storeUrl;
            return this;
        }

        public Builder setOnRateListener(OnRateListener listener) {
            this.listener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
