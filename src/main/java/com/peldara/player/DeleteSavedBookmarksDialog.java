/*
 * A confirmation dialog for deleting every saved bookmark of the SavedBookmarkSelection screen
 * that opens it. Confirm calls deleteAllBookmarks on that screen and then dismisses the dialog,
 * while cancel only dismisses it. onCreate sets the layout, finds the buttons and attaches the
 * listeners. onStop clears every reference.
 */
package com.peldara.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peldara.bookplayerpro.R;

public class DeleteSavedBookmarksDialog extends Dialog {

    private SavedBookmarkSelection mBookmarkSelection = null;

    private Button mConfirmButton = null;

    private Button mCancelButton = null;

    public DeleteSavedBookmarksDialog(SavedBookmarkSelection bookmarkSelection) {
        // The selection screen is both the dialog's context and the object that performs the
        // deletion.
        super(bookmarkSelection);
        mBookmarkSelection = bookmarkSelection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.delete_saved_bookmarks_dialog);
            setTitle(R.string.delete_bookmarks_dialog_title);
            // Runs before the listeners are attached, because the button fields are null until
            // setupViews fills them.
            setupViews();
            mConfirmButton.setOnClickListener(mConfirmButtonListener);
            mCancelButton.setOnClickListener(mCancelButtonListener);
        } catch (Exception ex) {
            Trap.display(612, ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            mConfirmButton = null;
            mConfirmButtonListener = null;
            mCancelButton = null;
            mCancelButtonListener = null;
            // Clearing the owner keeps the stopped dialog from holding on to the selection screen.
            mBookmarkSelection = null;
            super.onStop();
        } catch (Exception ex) {
            Trap.display(613, ex);
        }
    }

    View.OnClickListener mConfirmButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // If the deletion throws, dismiss is skipped and the error goes to Trap, so the
                // dialog stays open.
                mBookmarkSelection.deleteAllBookmarks();
                dismiss();
            } catch (Exception ex) {
                Trap.display(614, ex);
            }
        }
    };

    View.OnClickListener mCancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                dismiss();
            } catch (Exception ex) {
                Trap.display(615, ex);
            }
        }
    };

    private void setupViews() {
        try {
            mConfirmButton = (Button)findViewById(R.id.btn_confirm);
            mCancelButton = (Button)findViewById(R.id.btn_cancel);
        } catch (Exception ex) {
            Trap.display(616, ex);
        }
    }
}
