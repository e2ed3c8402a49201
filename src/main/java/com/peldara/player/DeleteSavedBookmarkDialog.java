/*
 * A confirmation dialog for deleting one saved bookmark, identified by the id given to the
 * constructor. Confirm passes that id to SavedBookmarkSelection.deleteBookmark and then dismisses
 * the dialog, while cancel only dismisses it. onCreate sets the layout, finds the buttons and
 * attaches the listeners. onStop clears the button, listener and owner references.
 */
package com.peldara.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peldara.bookplayerpro.R;

public class DeleteSavedBookmarkDialog extends Dialog {

    private SavedBookmarkSelection mBookmarkSelection = null;

    /**
     * The -1 default is replaced by the constructor argument before the dialog can be shown.
     */
    private long mBookmarkId = -1;

    private Button mConfirmButton = null;

    private Button mCancelButton = null;

    public DeleteSavedBookmarkDialog(SavedBookmarkSelection bookmarkSelection,
                                     long bookmarkId) {
        // The selection screen is both the dialog's context and the object that performs the
        // deletion.
        super(bookmarkSelection);
        mBookmarkSelection = bookmarkSelection;
        mBookmarkId = bookmarkId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.delete_saved_bookmark_dialog);
            setTitle(R.string.delete_bookmark_dialog_title);
            // Runs before the listeners are attached, because the button fields are null until
            // setupViews fills them.
            setupViews();
            mConfirmButton.setOnClickListener(mConfirmButtonListener);
            mCancelButton.setOnClickListener(mCancelButtonListener);
        } catch (Exception ex) {
            Trap.display(635, ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            mConfirmButton = null;
            mConfirmButtonListener = null;
            mCancelButton = null;
            mCancelButtonListener = null;
            mBookmarkSelection = null;
            super.onStop();
        } catch (Exception ex) {
            Trap.display(636, ex);
        }
    }

    View.OnClickListener mConfirmButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // If the deletion throws, dismiss is skipped and the error goes to Trap, so the
                // dialog stays open.
                mBookmarkSelection.deleteBookmark(mBookmarkId);
                dismiss();
            } catch (Exception ex) {
                Trap.display(637, ex);
            }
        }
    };

    View.OnClickListener mCancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                dismiss();
            } catch (Exception ex) {
                Trap.display(638, ex);
            }
        }
    };

    private void setupViews() {
        try {
            mConfirmButton = (Button)findViewById(R.id.btn_confirm);
            mCancelButton = (Button)findViewById(R.id.btn_cancel);
        } catch (Exception ex) {
            Trap.display(639, ex);
        }
    }

}
