/*
 * Builds a DatePickerDialog on the date passed in the fragment arguments and forwards the user's
 * choice to whichever OnDateSetCallback was given through setCallBack.
 */
package jy.DangMaLa.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker opened on the argument "time" (yyyy-MM-dd; today when empty). The chosen date goes
 * to the callback with a 0-based month, as Calendar counts it.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private OnDateSetCallback mCallBack;

    public void setCallBack(OnDateSetCallback callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        String time = getArguments() != null ? getArguments().getString("time") : null;
        if (!TextUtils.isEmpty(time)) {
            try {
                // Parsed with the default locale; on success the Calendar takes that day, and its
                // 0-based MONTH is what DatePickerDialog expects, so a March date opens on month
                // index 2.
                c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(time));
            } catch (ParseException e) {
                // an unreadable date opens on today
            }
        }
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no callback set the chosen date is dropped.
        if (mCallBack != null) {
            mCallBack.onDateSet(year, month, day);
        }
    }
}
