/*
 * A confirmation dialog for deleting all history bookmarks of the screen that opens it. Confirm
 * hands the work to HistoryBookmarkSelection.deleteAllBookmarks and then dismisses the dialog,
 * while cancel only dismisses it. onCreate sets the layout, finds the buttons and then attaches
 * the listeners. onStop clears every reference.
 */
package com.peldara.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peldara.bookplayerpro.R;

public class DeleteHistoryBookmarksDialog extends Dialog {

    private HistoryBookmarkSelection mHistorySelection = null;

    private Button mConfirmButton = null;

    private Button mCancelButton = null;

    /**
     * The selection screen is both the dialog's context and the object that performs the deletion.
     */
    public DeleteHistoryBookmarksDialog(HistoryBookmarkSelection historySelection) {
        super(historySelection);
        mHistorySelection = historySelection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.delete_history_bookmarks_dialog);
            setTitle(R.string.delete_bookmarks_dialog_title);
            // Must run before the listeners are attached, because the button fields are null until
            // setupViews fills them.
            setupViews();
            mConfirmButton.setOnClickListener(mConfirmButtonListener);
            mCancelButton.setOnClickListener(mCancelButtonListener);
        } catch (Exception ex) {
            Trap.display(527, ex);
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
            mHistorySelection = null;
            super.onStop();
        } catch (Exception ex) {
            Trap.display(528, ex);
        }
    }

    View.OnClickListener mConfirmButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // If the deletion throws, dismiss is skipped, the error goes to Trap and the
                // dialog stays open.
                mHistorySelection.deleteAllBookmarks();
                dismiss();
            } catch (Exception ex) {
                Trap.display(529, ex);
            }
        }
    };

    View.OnClickListener mCancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                dismiss();
            } catch (Exception ex) {
                Trap.display(530, ex);
            }
        }
    };

    private void setupViews() {
        try {
            mConfirmButton = (Button)findViewById(R.id.btn_confirm);
            mCancelButton = (Button)findViewById(R.id.btn_cancel);
        } catch (Exception ex) {
            Trap.display(531, ex);
        }
    }
}
