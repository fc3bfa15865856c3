/*
 * Shows a fixed block of text from a bundled raw resource, with a back image that closes the
 * dialog. onCreateView stores the host activity, inflates the layout and calls init. init binds
 * the views and then calls loadData. loadData reads the resource through the activity's resources
 * and writes into tvContent, so it must run after both have been assigned.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import evnelia.com.evnelia.activity.MainActivity;

public class AboutUsDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;

    //Views
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // activity must be set before init runs, because loadData reads resources through it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_about_us, container, false);
        //initialize
        init(view);
        return view;
    }

    private void init(View view) {
        //Views
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        tvContent = view.findViewById(R.id.tv_content);

        //Listeners
        imgBack.setOnClickListener(this);

        //Loads content
        loadData();
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        }
    }

    public void loadData() {
        // The file is read synchronously on the main thread while the view is being created.
        InputStream inputStream = activity.getResources().openRawResource(R.raw.content);

        // With no charset given, InputStreamReader decodes the bytes using the platform default
        // charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder text = new StringBuilder();

        String line;

        try {
            // readLine strips line terminators, so a newline is added back after every line, the
            // last one included. For example, a file "A\r\nB" becomes "A\nB\n".
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Because this runs in finally, the TextView is filled even when reading fails part
            // way. It then shows the lines read before the error, or nothing if none were read.
            tvContent.setText(text.toString());
        }
    }
}
