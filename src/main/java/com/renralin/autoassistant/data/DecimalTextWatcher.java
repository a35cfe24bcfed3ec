package com.renralin.autoassistant.data;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;

/*
 * Regroups the digits of a km field with the locale's thousands separator while the user types,
 * e.g. "12500" becomes "12,500" (or "12.500").
 */
public class DecimalTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting = false;

    public DecimalTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text set below comes back here: it is already grouped.
        if (formatting) return;
        // Separators are stripped first, so "12,5000" reads as 125000 and is regrouped to
        // "125,000".
        String digits = trimCommaOfString(s.toString());
        if (digits.length() == 0) return;
        try {
            // %,d groups with the default locale, the same locale trimCommaOfString strips. Long
            // keeps long inputs from overflowing. More than 19 digits, or a lone "-", throws, and
            // the text stays as typed.
            String formatted = String.format("%,d", Long.parseLong(digits));
            formatting = true;
            editText.setText(formatted);
            // The grouped text can be longer than the typed text, so the cursor is put back at the
            // end.
            editText.setSelection(formatted.length());
        } catch (NumberFormatException ignored) {
        } finally {
            // Cleared even when parsing fails, so the next edit is grouped again.
            formatting = false;
        }
    }

    /**
     * Removes the thousands separators, so that Integer.parseInt can read the text.
     */
    public static String trimCommaOfString(String string) {
        // The grouping separator of the default locale: "," in English, "." in Italian.
        char separator = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        return string.replace(String.valueOf(separator), "");
    }
}
