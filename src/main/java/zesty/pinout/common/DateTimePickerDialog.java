/*
 * Builds an AlertDialog whose body is a scrolling vertical stack of a DatePicker above a
 * TimePicker, both preset from the Date passed in. The dialog listens to its own two buttons, and
 * only the positive button calls the listener, passing the pickers and their current values.
 */
package zesty.pinout.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with a DatePicker above a TimePicker, starting at the given date. OK reports the picked
 * date and time to the listener; Cancel reports nothing.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView, int year,
                           int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    private final OnDateTimeSetListener mCallBack;
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener callBack, Date date, boolean is24HourView) {
        super(context);
        mCallBack = callBack;
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the pickers show the date's local
        // fields.
        calendar.setTime(date);

        mDatePicker = new DatePicker(context);
        // The month is zero-based, as in Calendar, and the listener receives DatePicker.getMonth
        // in the same form; for example, March arrives as 2. The null listener means changes made
        // while picking are not observed.
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        // The ScrollView keeps both pickers reachable when the dialog is shorter than the two of
        // them stacked.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        setView(scrollView);

        setButton(BUTTON_POSITIVE, "OK", this);
        setButton(BUTTON_NEGATIVE, "Cancel", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallBack != null) {
            // Clearing focus commits any value typed into a picker's text field before the values
            // are read.
            mDatePicker.clearFocus();
            mTimePicker.clearFocus();
            mCallBack.onDateTimeSet(mDatePicker, mTimePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }
}
