package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.CardParams;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Stripe's card form (billing): a plain form of three fields, hinted "Card number",
 * "MM/YY" and "CVC". getCardParams is null while a field is missing or invalid (a number that
 * fails the Luhn check, a past or malformed expiry, a CVC that is not 3 or 4 digits).
 */
public class CardMultilineWidget extends LinearLayout {
    private static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})\\s*/\\s*(\\d{2}|\\d{4})");

    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only three plain fields are built here. The Stripe widget also shows a card brand icon
        // and a postal code field.
        number = addField("Card number", InputType.TYPE_CLASS_NUMBER);
        expiry = addField("MM/YY", InputType.TYPE_CLASS_DATETIME);
        cvc = addField("CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public CardParams getCardParams() {
        String cardNumber = number.getText().toString().replaceAll("[\\s-]", "");
        Matcher date = EXPIRY.matcher(expiry.getText().toString().trim());
        String code = cvc.getText().toString().trim();
        // Any 12 to 19 digit number that passes Luhn is accepted, and so is any 3 or 4 digit CVC.
        // The Stripe widget also checks these lengths against the card brand.
        if (!cardNumber.matches("\\d{12,19}") || !passesLuhn(cardNumber) || !date.matches() || !code.matches("\\d{3,4}")) {
            return null;
        }
        int month = Integer.parseInt(date.group(1));
        int year = Integer.parseInt(date.group(2));
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        return new CardParams(cardNumber, month, year, code);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
