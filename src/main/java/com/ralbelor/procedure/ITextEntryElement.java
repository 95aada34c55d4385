package com.ralbelor.procedure;

import android.widget.EditText;

/**
 * An element answered by typing into a text field. A value outside what the definition allows is
 * reported on the field itself rather than in a dialog.
 */
public interface ITextEntryElement {

    /**
     * @return the message for a value the definition does not allow, or null when it is allowed
     */
    String validateRange();

    EditText getEditText();
}
