/*
 * Keeps an EditText formatted as a comma-grouped decimal number that may not exceed maxValue.
 * beforeTextChanged saves the text before each edit, onTextChanged records whether a decimal
 * separator is present, and afterTextChanged checks the edit and then reverts, clears or reformats
 * the text. The watcher detaches itself while it rewrites the field and reattaches at the end, so
 * its own setText calls do not trigger it again.
 */
package sc.yoahpo.manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;

public class DoubleFormatTextWatcher implements TextWatcher {

    private EditText editText;
    private boolean hasFractionalPart;
    private String maxValue;
    /**
     * Configured in the constructor to round down and always show the separator, so at most two
     * fraction digits are kept: "1.239" becomes "1.23".
     */
    private DecimalFormat df = new DecimalFormat("#,###.##");
    private DecimalFormat dfnd;
    private String oldText = "";

    public DoubleFormatTextWatcher(EditText e1, String maxValue) {
        df.setDecimalSeparatorAlwaysShown(true);
        df.setRoundingMode(RoundingMode.DOWN);
        dfnd = new DecimalFormat("#,###");

        editText = e1;
        // Commas are stripped so parseDouble can read the limit; "1,000.50" becomes "1000.50".
        this.maxValue = maxValue.replace(",","");
        hasFractionalPart = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.removeTextChangedListener(this);
        // A lone "00" or "." is cleared instead of being formatted.
        if(s.toString().trim().equals("00") || s.toString().trim().equals(".")) {
            editText.setText("");
        }else{
            // More than one dot, a trailing "..", or a value above maxValue undoes the edit by
            // putting back the text from before it.
            if (onCheck2FullSpectrum(s.toString().trim()) || onCheckDoubleFullSpectrum(s.toString().trim()) || !onCheckMax()){
                editText.setText(oldText);
                editText.setSelection(editText.getText().length());
            }else {
                // Text ending in "." or ".0" is left as typed so the user can keep entering
                // decimals; formatting "1.0" would give "1." and drop the zero.
                if (!onCheckFullSpectrum(s.toString().trim())){
                    try {
                        int inilen, endlen;
                        inilen = editText.getText().length();

                        // Grouping separators from the previous formatting are removed before
                        // parsing: "1,2345" becomes "12345".
                        String v = s.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");
                        Number n = df.parse(v);

                        int cp = editText.getSelectionStart();
                        // The result is "12,345" without a separator, while "1234.5" keeps its
                        // fraction as "1,234.5".
                        if (hasFractionalPart) {
                            editText.setText(df.format(n));
                        } else{
                            editText.setText(dfnd.format(n));
                        }

                        endlen = editText.getText().length();
                        // The cursor moves by the change in length: typing a fourth digit gives
                        // "1234" with the cursor at 4, formatted "1,234" is one longer, so sel is
                        // 5.
                        int sel = (cp + (endlen - inilen));
                        if (sel > 0 && sel <= editText.getText().length()) {
                            editText.setSelection(sel);
                        } else {
                            // place cursor before the last character
                            editText.setSelection(editText.getText().length() - 1);
                        }
                    } catch (NumberFormatException nfe) {
                    } catch (ParseException e) {
                    }
                }
            }
        }
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        oldText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Uses the decimal separator from df's format symbols, the same one df expects when
        // parsing.
        if (s.toString().contains(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator())))
            hasFractionalPart = true;
        else
            hasFractionalPart = false;
    }

    /**
     * Reads the field's current text, which already holds the new edit. Empty counts as 0.00, and
     * a value equal to the limit passes: with maxValue "100", "100.5" returns false and the edit
     * is reverted.
     */
    private boolean onCheckMax() {
        String strTemp = "0.00";
        if (editText.getText().toString().trim().length() > 0) {
            strTemp = editText.getText().toString().trim();
        }
        return Double.parseDouble(maxValue) >= Double.parseDouble(strTemp.replace(",",""));
    }

    /**
     * True when the text ends in "." or ".0", the partial decimal forms left unformatted.
     */
    private boolean onCheckFullSpectrum(String num){
        boolean status = false;
        if (num.length() > 0) {
            if (num.substring(num.length() - 1).trim().equals(".")) {
                status = true;
            } else {
                if (num.length() > 1) {
                    if (num.substring(num.length() - 2).trim().equals(".0")) {
                        status = true;
                    }
                }
            }
        }
        return status;
    }

    private boolean onCheckDoubleFullSpectrum(String num){
        boolean status = false;
        if ((num.length() > 1) && (num.substring(num.length() - 2).trim().equals("..")))
            status = true;
        return status;
    }

    /**
     * Counts every dot, so "1.2.3" returns true.
     */
    private boolean onCheck2FullSpectrum(String num){
        boolean status = false;
        if (num.length() > 0) {
            int count = 0;
            for (int i = 0; i < num.length(); i++) {
                if (Character.toString(num.charAt(i)).trim().equals("."))
                    count += 1;
            }
            if (count > 1)
                status = true;
        }
        return status;
    }
}
