/*
 * Shows a text prompt and reports the answer as an event. run builds an AlertDialog from the
 * title, optional message and initial text, with a single-line field limited by a shared character
 * filter and, when maxLength is positive, a length limit. Both buttons call onClick, which queues
 * the result through PendingEvent: 0 with the typed text for OK, 1 with no text for cancel.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import app.core.PendingEvent;

public final class TextInputDialog extends Entity implements Runnable, DialogInterface.OnClickListener
{
    public String title0;

    public String message0;

    public int maxLength;

    public String initialText;

    public EditText input0;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Defaults cover any button other than the two below: result 0 and no text.
        int result = 0;
        String text = null;

        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            text = input0.getText().toString();
        }
        else if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            result = 1;
        }

        // Queued through PendingEvent instead of handled inside the click callback.
        PendingEvent.dispatchEventLater(this, result, text);
    }

    @Override
    public final void run()
    {
        // Created on first use and shared by every dialog afterwards.
        if (filter == null)
        {
            filter = new SafeCharFilter();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Platform.context);
        builder.setTitle(title0);
        String text = message0;

        if (text != null)
        {
            builder.setMessage(text);
        }

        input0 = new EditText(Platform.context);
        input0.setSingleLine(true);
        input0.setSelectAllOnFocus(true);
        InputFilter[] filters;

        // The character filter always sits in slot 0; a length filter follows only when maxLength
        // is positive, so 0 means no limit.
        if (maxLength > 0)
        {
            filters = new InputFilter[2];
            filters[1] = new InputFilter.LengthFilter(maxLength);
        }
        else
        {
            filters = new InputFilter[1];
        }

        filters[0] = filter;
        input0.setFilters(filters);
        text = initialText;

        if (text != null)
        {
            input0.setText(text);
        }

        builder.setView(input0);
        // This object handles both buttons; labels come from Base.NLS.
        builder.setPositiveButton(Base.NLS("OK"), this);
        builder.setNegativeButton(Base.NLS("CANCEL"), this);
        builder.show();
    }

    /**
     * One instance for all dialogs; it holds no state.
     */
    public static SafeCharFilter filter;

    // Rejects any input that contains characters other than letters, digits and " .,*+-".
    public static final class SafeCharFilter implements InputFilter
    {
        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // end now holds the number of inserted characters; zero means a deletion, which is
            // always accepted.
            end -= start;

            if (end == 0)
            {
                return null;
            }

            boolean allowed;

            for (int offset = 0; offset < end; ++offset)
            {
                char character = source.charAt(start + offset);

                if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9') || " .,*+-".indexOf(character) != -1)
                {
                    allowed = true;
                }
                else
                {
                    allowed = false;
                }

                if (!allowed)
                {
                    // One disallowed character rejects the whole insertion, e.g. pasting "ab#c"
                    // inserts nothing, while returning null keeps the input as typed.
                    return "";
                }
            }

            return null;
        }
    }
}
