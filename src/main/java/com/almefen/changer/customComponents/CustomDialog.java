/*
 * Builds one dialog layout into four modes chosen by the type given to the constructor. Save and
 * rename ask for a name, loading shows only a title and a progress bar, and delete asks yes or no.
 * All setup runs in onCreate, so setEffectForRenameTitle must be called before a rename dialog is
 * first shown. Both buttons and Back report to the CustomDialogInterface listener and then
 * dismiss. The exception is the right button in save and rename mode, which keeps the dialog open
 * until the name passes a character check.
 */
package com.almefen.changer.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.R;

import java.util.Calendar;

public class CustomDialog extends Dialog
{
    TextView titleT,rightB,leftB,descT;
    EditText nameT;
    ProgressBar progressBar1;

    CustomDialogInterface mListener;
    FontsHelper fonts;
    Context con;

    /**
     * Fixed at construction; it picks the mode in onCreate and the validation in the right button.
     */
    int dialogType;
    /**
     * Used only in rename mode (type 1), where it must not be null because its length places the
     * cursor.
     */
    String effectForRename;

    /* DIALOG TYPE
    0 - save
    1 - rename
    2 - loading (*no buttons)
    3 - delete
     */

    public CustomDialog(Context context,int type)
    {
        super(context, R.style.Dialog);

        fonts = new FontsHelper(context);
        dialogType = type;
        con = context;
    }

    public void setEffectForRenameTitle(String title)
    {
        effectForRename = title;
    }

    public void setListener(CustomDialogInterface listener)
    {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_custom);

        titleT = (TextView)findViewById(R.id.titleT);
        leftB = (TextView)findViewById(R.id.leftB);
        rightB = (TextView)findViewById(R.id.rightB);
        descT = (TextView)findViewById(R.id.descT);
        nameT = (EditText)findViewById(R.id.nameT);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);


        // Save mode pre-fills a default name built from the current time in milliseconds, so
        // repeated saves get different names.
        if(dialogType == 0)
        {
            descT.setVisibility(View.GONE);
            progressBar1.setVisibility(View.GONE);
            leftB.setText(con.getString(R.string.cancel));
            rightB.setText(con.getString(R.string.save));
            titleT.setText(con.getString(R.string.titleForSave));
            Calendar c = Calendar.getInstance();
            nameT.setText("Effect "+String.valueOf(c.getTimeInMillis()));
        }

        // Type 0 is handled by the separate if above, so this chain covers only types 1 to 3. Any
        // other type keeps the layout as inflated but still gets fonts and listeners.
        if(dialogType == 1)
        {
            descT.setVisibility(View.GONE);
            progressBar1.setVisibility(View.GONE);
            leftB.setText(con.getString(R.string.cancel));
            rightB.setText(con.getString(R.string.save));
            titleT.setText(con.getString(R.string.titleForSave));
            nameT.setText(effectForRename);
            // Puts the cursor after the existing name so the user can edit from its end.
            nameT.setSelection(effectForRename.length());
        }
        else if(dialogType == 2)
        {
            nameT.setVisibility(View.GONE);
            descT.setVisibility(View.GONE);
            leftB.setVisibility(View.GONE);
            rightB.setVisibility(View.GONE);

            // The loading dialog has no buttons and cannot be cancelled, so it closes only when
            // the caller dismisses it.
            setCancelable(false);
            titleT.setText(con.getString(R.string.saving));
        }
        else if(dialogType == 3)
        {
            progressBar1.setVisibility(View.GONE);
            descT.setVisibility(View.GONE);
            // Delete mode reuses the disabled name field to show its message, so clickOnRight
            // receives that message text as its argument.
            nameT.setText(con.getString(R.string.deleteInfo));
            nameT.setEnabled(false);
            leftB.setText(con.getString(R.string.no));
            rightB.setText(con.getString(R.string.yes));
            titleT.setText(con.getString(R.string.appName));
        }

        titleT.setTypeface(fonts.font);
        leftB.setTypeface(fonts.font);
        rightB.setTypeface(fonts.font);
        descT.setTypeface(fonts.font);
        nameT.setTypeface(fonts.font);


        // LEFT button click listener
        leftB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.clickOnLeft();

                dismiss();
            }
        });

        // RIGHT button click listener
        rightB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Types 0 and 1 accept only a non-empty name made of letters, digits, dots and
                // spaces. For example, "My effect.2" passes, while "a/b" or an empty field shows
                // the toast and leaves the dialog open.
                if(dialogType < 2)
                {
                    if (!nameT.getText().toString().matches("[a-zA-Z0-9. ]*") || nameT.getText().toString().length() == 0) {
                        Toast.makeText(con, con.getString(R.string.specCharInfo), Toast.LENGTH_SHORT).show();
                    } else {
                        if (mListener != null)
                            mListener.clickOnRight(nameT.getText().toString());
                        dismiss();
                    }
                }
                else
                {
                    // Other types pass the field text without any check, then dismiss.
                    if (mListener != null)
                        mListener.clickOnRight(nameT.getText().toString());
                    dismiss();
                }


            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back is treated the same as the left (cancel) button, except on the non-cancelable
        // loading dialog, which only the caller's dismiss() closes.
        if (dialogType == 2)
            return;
        if (mListener != null)
            mListener.clickOnLeft();

        dismiss();
    }

    public interface CustomDialogInterface
    {
        void clickOnLeft();
        void clickOnRight(String s);
    }
}
