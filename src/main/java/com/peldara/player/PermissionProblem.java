/*
 * Activity that explains a permission problem: a heading and four messages from string resources,
 * with an OK button that closes it. display() starts it from any context, onCreate builds the
 * view, onStart and onStop open and close a Flurry analytics session, and onDestroy drops the view
 * references.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * Explain a permission problem to the user.
 * 
 */ 
public class PermissionProblem extends Activity {

    private TextView mHeadingTextView = null;
    private TextView mMessageTextView1 = null;
    private TextView mMessageTextView2 = null;
    private TextView mMessageTextView3 = null;
    private TextView mMessageTextView4 = null;
    private Button mOkButton = null;
    
    /**
     * Display this activity.
     * 
     * @param parent is the context to start the activity from
     */
    public static void display(Context parent) {
        Intent intent = new Intent(parent, PermissionProblem.class);
        // FLAG_ACTIVITY_NEW_TASK is required when the parent is not an Activity, such as a service
        // or application context, so this call works from either kind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(intent);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The layout must contain heading, message_1 to message_4 and ok_button; a missing
            // view makes the following setText throw, and the exception goes to the catch.
            setContentView(R.layout.permission_problem);

            mHeadingTextView = (TextView) findViewById(R.id.heading);
            mHeadingTextView.setText(getString(R.string.permission_problem_heading));

            mMessageTextView1 = (TextView) findViewById(R.id.message_1);
            mMessageTextView1.setText(getString(R.string.permission_problem_message_1));

            mMessageTextView2 = (TextView) findViewById(R.id.message_2);
            mMessageTextView2.setText(getString(R.string.permission_problem_message_2));

            mMessageTextView3 = (TextView) findViewById(R.id.message_3);
            mMessageTextView3.setText(getString(R.string.permission_problem_message_3));

            mMessageTextView4 = (TextView) findViewById(R.id.message_4);
            mMessageTextView4.setText(getString(R.string.permission_problem_message_4));
            
            mOkButton = (Button) findViewById(R.id.ok_button);
            // The button only finishes this activity; nothing is passed back to the caller.
            mOkButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    PermissionProblem.this.finish();
                }
            });           
        } catch (Exception e) {
            Trap.display(790, e);
        }
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with onEndSession in onStop, so each period in which this screen is visible forms
        // one session.
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected void onStop() {
        super.onStop();
        
        FlurryAgent.onEndSession(this);
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // Nulling the views lets them be collected even while this activity object is still
            // referenced.
            mHeadingTextView = null;
            mMessageTextView1 = null;
            mMessageTextView2 = null;
            mMessageTextView3 = null;
            mMessageTextView4 = null;
            mOkButton = null;
        } catch (Exception e) {
            Trap.display(791, e);
        }
    }
}
