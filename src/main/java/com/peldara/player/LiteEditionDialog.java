/*
 * Shows a title-less dialog with the app name, the caller's message and an upgrade note, closed by
 * its OK button. onCreate initializes the shared Font before any typeface is fetched, and onStop
 * releases it, so one initialize is paired with one release. The requiresProEdition flag given to
 * the constructor chooses which upgrade note is appended.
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

/**
 * LiteEditionDialog is a "Personal" or "Lite" Edition upgrade message.
 * 
 */
public class LiteEditionDialog extends Dialog
{
  /* Context */
  private Context	mContext	= null;

  /* Message */
  private String	mMessage	= null;

  /* OK Button */
  private Button	mOkButton	= null;

  /* Requires Pro Edition */
  private boolean	mRequiresProEdition	= false;


  /**
   * Only stores the arguments; the views are built later in onCreate.
   */
  public LiteEditionDialog (Context context, String message, boolean requiresProEdition)
  {
    super (context);


    this.mContext				= context;
    this.mMessage				= message;
    this.mRequiresProEdition	= requiresProEdition;

  }


  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    try
    {
      // Order matters below: Font must be initialized before the typeface getters are called, and
      // FEATURE_NO_TITLE must be requested before setContentView, since Android rejects feature
      // requests once content is added.
      super.onCreate (savedInstanceState);


      // Initialize Sansation font family
      Font.initialize (mContext);


      // Get rid of title
      requestWindowFeature (Window.FEATURE_NO_TITLE);

      // Set layout
      setContentView (R.layout.lite_edition_dialog);


      // Set app name
      TextView titleTextView	= (TextView) this.findViewById (R.id.title);
      titleTextView.setTypeface (Font.getSansationBoldTypeface ());
      titleTextView.setText (R.string.app_name);

      // Set message
      TextView messageTextView	= (TextView) this.findViewById (R.id.lite_edition_message);
      messageTextView.setTypeface (Font.getSansationLightTypeface ());
      // The message is followed by two newlines and one upgrade string: the personal edition text
      // when the flag is true, otherwise the lite edition text.
      if (mRequiresProEdition)
      {
        messageTextView.setText (mMessage + "\n\n" + mContext.getString (R.string.personal_edition_upgrade_message));       
      }
      else
      {
        messageTextView.setText (mMessage + "\n\n" + mContext.getString (R.string.lite_edition_upgrade_message));
      }

      // Set the Ok button
      mOkButton	= (Button) this.findViewById (R.id.lite_edition_ok_button);
      mOkButton.setTypeface (Font.getSansationRegularTypeface ());
      mOkButton.setOnClickListener (new View.OnClickListener ()
      {
        public void onClick (View v)
        {
          dismiss ();
        }
      });
    }
    catch (Exception e)
    {
      Trap.display (553, e);
    }
  }


  @Override
  protected void onStop ()
  {
    try
    {
      mContext			= null;
      mMessage			= null;
      mOkButton			= null;

      // Font.release runs after the references are cleared, matching the Font.initialize call in
      // onCreate.
      super.onStop ();
      Font.release ();
    }
    catch (Exception e)
    {
      Trap.display (554, e);
    }
  }
}
