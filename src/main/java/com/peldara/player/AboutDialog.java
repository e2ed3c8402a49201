/*
 * Shows a title-less about dialog with the app name, version and an edition-specific message, all
 * set in the Sansation typefaces, which its OK button dismisses. onCreate sets up the window and
 * layout, prepares Font, fills the views through setupView and then attaches the OK listener to
 * the button that setupView found. onStop drops the held context and button and calls
 * Font.release, pairing with the Font.initialize in onCreate.
 */
package com.peldara.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class AboutDialog extends Dialog {

    private Context mContext = null;
    private Button  mOkButton = null;


    public AboutDialog(Context context) {
        super(context);
        this.mContext = context;
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // This must come before setContentView, because Android rejects window features
            // requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.about_dialog);

            // setupView reads typefaces from Font, so Font has to be initialized first.
            Font.initialize(mContext);

            setupView();

            // mOkButton is assigned inside setupView, so the listener can only be attached after
            // that call.
            mOkButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            });
        }
        catch (Exception e) {
            Trap.display(834, e);
        }
    }


    @Override protected void onStart() {
        super.onStart();
    }


    @Override protected void onStop() {
        super.onStop();

        // Releasing these references means that after onStop the dialog no longer holds the
        // context or the button.
        mContext = null;
        mOkButton = null;

        Font.release();
    }


    private void setupView() {
        try {
            TextView  applicationNameView = (TextView) findViewById(R.id.application_name);
            applicationNameView.setTypeface(Font.getSansationBoldTypeface());
            applicationNameView.setText(mContext.getString(R.string.app_name));


            TextView  versionView = (TextView) findViewById(R.id.application_version);
            versionView.setTypeface(Font.getSansationRegularTypeface());
            // The build's version string is shown with a literal "Version " prefix.
            versionView.setText("Version " + BuildOptions.getVersionString());


            TextView  aboutMessageView = (TextView) findViewById(R.id.about_message);

            aboutMessageView.setTypeface(Font.getSansationRegularTypeface());

            // Pro is tested before the personal-or-pro check, so a build that passes both gets the
            // pro text; every other build gets the lite text.
            if (BuildOptions.isProEdition()) {
                aboutMessageView.setText(mContext.getString(R.string.app_about_message_pro));
            }
            else if (BuildOptions.isPersonalOrProEdition()) {
                aboutMessageView.setText(mContext.getString(R.string.app_about_message_personal));
            }
            else {
                aboutMessageView.setText(mContext.getString(R.string.app_about_message_lite));
            }

            // Only the typeface is set here; the text of this view is left unchanged.
            TextView  copyrightView = (TextView) findViewById(R.id.about_copyright);
            copyrightView.setTypeface(Font.getSansationRegularTypeface());


            mOkButton = (Button) findViewById(R.id.about_ok_button);
            mOkButton.setTypeface(Font.getSansationRegularTypeface());
        }
        catch (Exception e) {
            Trap.display(326, e);
        }
    }
}
