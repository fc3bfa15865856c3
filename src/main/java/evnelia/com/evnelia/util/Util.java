/*
 * Static helpers shared across the app, with no state of their own. The company locale drives the
 * currency code and money formatting. The other helpers total order items, decide whether a branch
 * is open, convert dp to pixels and ASCII digits to another digit set, and download a bitmap.
 * Others size a list to its rows, read a stream to text, apply asset fonts to a view tree, and
 * build a Gson that skips the order item's order field.
 */
package evnelia.com.evnelia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Service;
import com.selnenix.evnelia.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;

public class Util {

    /** The company's default language locale, or the build's Constants.LOCALE when it has none. */
    public static Locale getCompanyLocale(Company company) {
        if (company.getLanguageLocales() != null) {
            for (LanguageLocale languageLocale : company.getLanguageLocales()) {
                if (languageLocale.getIsDefault()) {
                    // Built from the entry's language and country codes, e.g. "en" and "GB" give
                    // en_GB.
                    return new Locale(languageLocale.getLanguage(), languageLocale.getCountry());
                }
            }
        }
        return Constants.LOCALE;
    }

    /** ISO 4217 code of the company locale's currency, e.g. "GBP" for en_GB. */
    public static String getCompanyCurrency(Company company) {
        // Currency.getInstance needs a locale with a country; a language-only locale makes it
        // throw IllegalArgumentException.
        return Currency.getInstance(getCompanyLocale(company)).getCurrencyCode();
    }

    /** The amount in the company locale's currency format, e.g. 12.5 gives "£12.50" for en_GB. */
    public static String convertStringCurrencyFomatter(Company company, double amount) {
        return NumberFormat.getCurrencyInstance(getCompanyLocale(company)).format(amount);
    }

    public static String convertStringCurrencyFomatter(Company company, BigDecimal amount) {
        // The BigDecimal is formatted as it is, without passing through double.
        return NumberFormat.getCurrencyInstance(getCompanyLocale(company)).format(amount);
    }

    /** Sum of the items' subtotals (product price plus option prices, times quantity). */
    public static double getTotalPrice(Collection<OrderItem> orderItems) {
        // An empty collection gives 0. Each BigDecimal subtotal is converted to double before
        // adding, so the sum carries double rounding.
        double total = 0;
        for (OrderItem orderItem : orderItems) {
            total += orderItem.getPurchaseSubTotal().doubleValue();
        }
        return total;
    }

    /** Open when any active service of the branch is serving now (as the backend says). */
    public static boolean checkBranchOpen(Branch branch) {
        // A branch with no services list, or with no service both active and serving, counts as
        // closed.
        if (branch.getServices() != null) {
            for (Service service : branch.getServices()) {
                if (service.isActive() && service.isServingNow()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int dpAsPixels(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes
        // 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String toPersianNumber(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each '0' to '9' moves to the same offset from U+06F0, so "12a" becomes U+06F1,
            // U+06F2, 'a'; every other character is kept.
            result.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + c - '0') : c);
        }
        return result.toString();
    }

    /** Downloads the image, or null when it can't be read. */
    public static Bitmap getBitmapFromURL(String src) {
        // Runs the request on the calling thread. A malformed URL throws MalformedURLException, an
        // IOException, so it also yields null. The stream and the connection are closed on every
        // path that opened them.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null when the data can't be decoded as an image.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sets the list's height to that of all its rows and dividers, for a list inside a scroll view. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalItemsHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View item = listAdapter.getView(i, null, listView);
            // Rows are measured without limits, so each reports its natural height. For example,
            // three 50 px rows with 2 px dividers give 150 + 2 × 2 = 154.
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalItemsHeight += item.getMeasuredHeight();
        }
        int totalDividersHeight = listView.getDividerHeight() * (listAdapter.getCount() - 1);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalItemsHeight + totalDividersHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static String StreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to the end of the stream in 4096-byte chunks and decodes the whole as UTF-8; the
        // stream is not closed here, so the caller must close it.
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }

    public static void overrideFonts(Context context, View view) {
        // Each call loads a new Typeface from the assets and sets it on every TextView under the
        // view.
        setFont(view, Typeface.createFromAsset(context.getAssets(), "fonts/Regular.ttf"));
    }

    public static void overrideFontsBodoni(Context context, View view) {
        setFont(view, Typeface.createFromAsset(context.getAssets(), "fonts/Bodoni.ttf"));
    }

    public static void overrideFontsBaskerville(Context context, View view) {
        setFont(view, Typeface.createFromAsset(context.getAssets(), "fonts/Baskerville.ttf"));
    }

    private static void setFont(View view, Typeface typeface) {
        // Groups are searched before the TextView test. TextView subclasses such as Button and
        // EditText get the font too, and other views are left alone.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /** Gson that leaves out each order item's reference back to its order, which would never end. */
    public static Gson gsonWithoutItemOrders() {
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                // Matches only fields declared in OrderItem whose declared type is exactly
                // CustomerOrder; every other field is serialized.
                return field.getDeclaringClass() == OrderItem.class && field.getDeclaredClass() == CustomerOrder.class;
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                // No class is skipped as a whole.
                return false;
            }
        }).create();
    }
}
