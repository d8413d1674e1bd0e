/*
 * Dialog for picking a date-time, a duration or a small number, reporting the choice through
 * OnDateTimeSetListener. DateTime mode never shows this dialog: it opens a DateTimePickerDialog
 * and reports as soon as that is set, never earlier than now. Other modes embed a PickerManager,
 * keep its latest value in mData, show that value formatted by ToString as the title, and report
 * mData on OK. Constructing the dialog also shows it.
 */
package zesty.pinout.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	/**
	 * Selects the picker layout and the ToString format.
	 */
	public static enum PickerType
	{
		DateTime,
		hhmmssMM, // h:mm:ss.MM
		NumDecimal5,
		SpecialLeHdrEvStep, // 1/3s, 1/2s, 1s, 1.5s, 2s
		SpecialLeHdrHdrFrames,
	}
	
	public interface OnDateTimeSetListener
	{
		void OnDateTimeSet(PickerDialog view, long data);
	}
	
	private OnDateTimeSetListener mOnDateTimeSetListener;
	
	public final PickerType mPickerType;
	private PickerManager mPickerManager;
	private long mData; // hhmmssMM, specialValue, milliSecond time
	
    public PickerDialog(Context context, PickerType pickerType, long data, final OnDateTimeSetListener callBack)
    {
        super(context);
        mPickerType = pickerType;
        
        if (pickerType == PickerType.DateTime)
        {
        	// Past or current times are raised to now, so the picker opens at now or later.
        	if (data <= System.currentTimeMillis())
        	{
        		data = System.currentTimeMillis();
        	}
        	
        	new DateTimePickerDialog(context, new DateTimePickerDialog.OnDateTimeSetListener()
        	{
				@Override
				public void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView, int year,
						int monthOfYear, int dayOfMonth, int hourOfDay, int minute)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DATE, dayOfMonth);
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					// Seconds and milliseconds are zeroed, so the result is a whole minute unless
					// it is raised to now below.
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					
					long data = calendar.getTimeInMillis();
					if (data <= System.currentTimeMillis())
					{
						data = System.currentTimeMillis();
					}
					
		        	if (callBack != null)
		    		{
		        		callBack.OnDateTimeSet(PickerDialog.this, data);
		    		}
				}
        	}, new Date(data), true).show();
        }
        else
        {
	        mData = data;
	        mOnDateTimeSetListener = callBack;
	        // The listener is kept only for these modes; in DateTime mode the callback goes to the
	        // inner dialog instead.
	        mPickerManager = new PickerManager(pickerType, context, data);
	        
		    setView(mPickerManager);
		    // Each change updates both mData and the title, so OK sends the value last shown.
		    mPickerManager.setOnDateTimeChangedListener(new PickerManager.OnDateTimeChangedListener()
		    {
				@Override
				public void onDateTimeChanged(PickerManager view, long data)
				{
					mData = data;
					PickerDialog.this.setTitle(ToString(mPickerType, data));
				}
		    });
		    
		    setButton(BUTTON_POSITIVE, "OK", this);
		    setButton(BUTTON_NEGATIVE, "Cancel", this);		    
	   	 
		    setTitle(ToString(mPickerType, data));
		    show();
        }
    }

	/**
	 * OK hands mData to the listener; Cancel leaves the setting as it was.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
    	if (which == BUTTON_POSITIVE && mOnDateTimeSetListener != null)
		{
    		mOnDateTimeSetListener.OnDateTimeSet(this, mData);
		}
	}
	
	
	public static String ToString(PickerType pickerType, long data)
	{
		String result = "0";
		
		switch (pickerType)
		{
			case DateTime:
			{
				// Matches the constructor's clamping: any time not after now reads as immediately.
				if (data <= System.currentTimeMillis())
				{
					result = "immediately";
				}
				else
				{
					// Uses the default locale; if formatting throws, the text stays immediately.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					result = "immediately";
					try
					{
						result = formatter.format(data);
					}
					catch (java.lang.IllegalArgumentException e)
					{
					}
				}
				
				break;
			}
			
			case hhmmssMM:
			{
				// Example: 3723450 ms gives 1:02:03.45. Hours are not wrapped, and the last field
				// is hundredths of a second.
				result = String.format(Locale.US, "%d:%02d:%02d.%02d",
						data / 3600000, (data / 60000) % 60, (data / 1000) % 60, (data / 10) % 100);
				
				break;
			}
			
			case NumDecimal5:
			{
				result = String.valueOf(data);
				break;
			}
			
			case SpecialLeHdrEvStep:
			{
				// Out-of-range indices fall back to step 0, so 3 shows 1.5s and 7 shows 1/3s.
				result = gLeHdrEvSteps[ CheckLeHdrEvStepValue((int)data) ];
				break;
			}
			
			case SpecialLeHdrHdrFrames:
			{
				result = String.valueOf(data);
				break;
			}
		}
		
	    return result;
	}
	
    // 5 steps
    public static final String[] gLeHdrEvSteps = new String[] {"1/3s", "1/2s", "1s", "1.5s", "2s"};
    /**
     * Returns the index unchanged when it lies inside gLeHdrEvSteps, else 0.
     */
    public static int CheckLeHdrEvStepValue(int pickValue)
    {
    	if (pickValue < 0 || pickValue >= gLeHdrEvSteps.length) return 0;
    	
    	return pickValue;
    }
}
