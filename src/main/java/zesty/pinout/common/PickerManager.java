/*
 * A FrameLayout that builds one of four NumberPicker layouts, chosen by a PickerDialog.PickerType,
 * and seeds its wheels from a single long. For hhmmssMM and NumDecimal5 the long is split into one
 * field per wheel. Each wheel's listener writes its new value back into its field, and
 * onDateTimeChanged then rebuilds the full long from every field, so all fields must stay in step
 * with the wheels. The two single-wheel types convert between the stored value and a wheel index
 * and report straight to the registered OnDateTimeChangedListener. Nothing is reported until
 * setOnDateTimeChangedListener has been called.
 */
package zesty.pinout.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import zesty.pinout.R;

public class PickerManager extends FrameLayout {

    /**
     * Time fields, filled from the constructor's milliseconds and then by the wheel listeners;
     * mMillsecond holds hundredths of a second (0 to 99), not milliseconds.
     */
    private int mHour;
    private int mMinute;
    private int mSecond;
    private int mMillsecond;
    /**
     * Decimal digit fields for NumDecimal5, lowest first; million holds the fifth digit, weighted
     * 10000 when the number is rebuilt.
     */
    private int one;
    private int ten;
    private int hundred;
    private int thousand;
    private int million;
    /**
     * Passed to onDateTimeChanged to pick how the value is built: NUMBER_TYPE joins the five digit
     * fields, TIME_TYPE builds milliseconds from the time fields.
     */
    public static final int NUMBER_TYPE = 1;
    public static final int TIME_TYPE = 2;
    /**
     * Stays null until setOnDateTimeChangedListener is called; every reporting path checks for
     * null, so without a listener a wheel change only updates the fields.
     */
    private OnDateTimeChangedListener mOnDateTimeChangedListener;

    /**
     * data is milliseconds for hhmmssMM, the five-digit number for NumDecimal5, the wheel index
     * for SpecialLeHdrEvStep and the frame count for SpecialLeHdrHdrFrames.
     */
    public interface OnDateTimeChangedListener {
        public void onDateTimeChanged(PickerManager view, long data);
    }

    //数值格式化
    private NumberPicker.Formatter numberFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Shows the digit unpadded; Locale.US keeps ASCII digits whatever the device locale
            // is.
            return String.format(Locale.US, "%01d", value);
        }
    };


    //时间显示格式化
    private NumberPicker.Formatter timeFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Pads to two digits, so 5 shows as 05.
            return String.format(Locale.US, "%02d", value);
        }
    };

    private NumberPicker.Formatter leHdrEvStepsFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int val) {
            // The wheel value is passed through PickerDialog.CheckLeHdrEvStepValue and used as an
            // index into PickerDialog.gLeHdrEvSteps, and the string at that position is shown.
            return PickerDialog.gLeHdrEvSteps[PickerDialog.CheckLeHdrEvStepValue(val)];
        }
    };

    private NumberPicker.Formatter specialLeHdrHdrFramesFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Shows the frame count rather than the index: index 0 displays 3 and index 8 displays
            // 19.
            return String.valueOf(getLeHdrFrameValue(value));
        }
    };


    /**
     * Used for inflation from XML; no layout is inflated and no wheel is created, so all fields
     * stay 0 and no listener ever fires.
     */
    public PickerManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the layout for whichPicker and seeds each wheel from contentVal, setting each wheel's
     * range before its value. A type not handled by the switch leaves the frame empty.
     */
    public PickerManager(final PickerDialog.PickerType whichPicker, Context context, long contentVal) {
        super(context);

        // initialize the controller
        switch (whichPicker) {
            case hhmmssMM: {
                // initialize the date
                mHour = (int) (contentVal / (1000 * 60 * 60));
                mMinute = (int) (contentVal / (1000 * 60) % 60);
                mSecond = (int) (contentVal / (1000) % 60);
                mMillsecond = (int) (contentVal / 10 % (100));

                // inflate the layout
                inflate(context, R.layout.picker_hhmmss_mm, this);

                // init 'Hours' spinner
                NumberPicker spinnerHour = (NumberPicker) findViewById(R.id.np_hour);
                setSpinnerMaxMin(spinnerHour, 99, 0);        // maxVal 99 minVal 0
                spinnerHour.setValue(mHour);
                spinnerHour.setOnValueChangedListener(mOnHourChangedListener);
                spinnerHour.setFormatter(timeFormatter);

                // init 'Minutes' spinner
                NumberPicker spinnerMinute = (NumberPicker) findViewById(R.id.np_minute);
                setSpinnerMaxMin(spinnerMinute, 59, 0);        // maxVal 59 minVal 0
                spinnerMinute.setValue(mMinute);
                spinnerMinute.setOnValueChangedListener(mOnMinuteChangedListener);
                spinnerMinute.setFormatter(timeFormatter);

                // init 'Seconds' spinner
                NumberPicker spinnerSecond = (NumberPicker) findViewById(R.id.np_second);
                setSpinnerMaxMin(spinnerSecond, 59, 0);        // maxVal 59 minVal 0
                spinnerSecond.setValue(mSecond);
                spinnerSecond.setOnValueChangedListener(mOnSecondChangedListener);
                spinnerSecond.setFormatter(timeFormatter);

                // init 'Millseconds' spinner
                NumberPicker spinnerMillsecond = (NumberPicker) findViewById(R.id.np_millsecond);
                setSpinnerMaxMin(spinnerMillsecond, 99, 0);        // maxVal 99 minVal 0
                spinnerMillsecond.setValue(mMillsecond);
                spinnerMillsecond.setOnValueChangedListener(mOnMillsecondChangedListener);
                spinnerMillsecond.setFormatter(timeFormatter);
            }
            break;

            case NumDecimal5: {
                // initialize the date
                one = (int) (contentVal % 10);
                ten = (int) (contentVal % 100 / 10);
                hundred = (int) (contentVal % 1000 / 100);
                thousand = (int) (contentVal % 10000 / 1000);
                million = (int) (contentVal % 100000 / 10000);

                // inflate the layout
                inflate(context, R.layout.picker_num_decimal5, this);

                // init 'million' spinner
                NumberPicker spinnerMillion = (NumberPicker) findViewById(R.id.np_million);
                setSpinnerMaxMin(spinnerMillion, 9, 0);        // maxVal 9 minVal 0
                spinnerMillion.setValue(million);
                spinnerMillion.setOnValueChangedListener(mMillionChangedListener);
                spinnerMillion.setFormatter(numberFormatter);
                spinnerMillion.setWrapSelectorWheel(false);

                // init 'Thousand' spinner
                NumberPicker spinnerThousand = (NumberPicker) findViewById(R.id.np_thousand);
                setSpinnerMaxMin(spinnerThousand, 9, 0);        // maxVal 9 minVal 0
                spinnerThousand.setValue(thousand);
                spinnerThousand.setOnValueChangedListener(mThousandChangedListener);
                spinnerThousand.setFormatter(numberFormatter);
                spinnerThousand.setWrapSelectorWheel(false);

                // init 'Hundred' spinner
                NumberPicker spinnerHundred = (NumberPicker) findViewById(R.id.np_hundred);
                setSpinnerMaxMin(spinnerHundred, 9, 0);        // maxVal 9 minVal 0
                spinnerHundred.setValue(hundred);
                spinnerHundred.setOnValueChangedListener(mOnHundredChangedListener);
                spinnerHundred.setFormatter(numberFormatter);
                spinnerHundred.setWrapSelectorWheel(false);

                // init 'Ten' spinner
                NumberPicker spinnerTen = (NumberPicker) findViewById(R.id.np_ten);
                setSpinnerMaxMin(spinnerTen, 9, 0);        // maxVal 9 minVal 0
                spinnerTen.setValue(ten);
                spinnerTen.setOnValueChangedListener(mOnTenChangedListener);
                spinnerTen.setFormatter(numberFormatter);
                spinnerTen.setWrapSelectorWheel(false);

                // init 'One' spinner
                NumberPicker spinnerOne = (NumberPicker) findViewById(R.id.np_one);
                setSpinnerMaxMin(spinnerOne, 9, 0);        // maxVal 9 minVal 0
                spinnerOne.setValue(one);
                spinnerOne.setOnValueChangedListener(mOnOneChangedListener);
                spinnerOne.setFormatter(numberFormatter);
                spinnerOne.setWrapSelectorWheel(false);
            }
            break;

            case SpecialLeHdrEvStep: {
                // initialize the date
                int _value = PickerDialog.CheckLeHdrEvStepValue((int)contentVal);

                // inflate the layout
                inflate(context, R.layout.picker_single_picker, this);

                // init the single spinner
                NumberPicker spinnerSingle = (NumberPicker) findViewById(R.id.np_1);
                // One wheel position per entry of gLeHdrEvSteps, from 0 to length minus 1.
                setSpinnerMaxMin(spinnerSingle, PickerDialog.gLeHdrEvSteps.length - 1, 0);
                spinnerSingle.setValue(_value);
                spinnerSingle.setOnValueChangedListener(mSpecialLeHdrEvStepChangedListener);
                spinnerSingle.setFormatter(leHdrEvStepsFormatter);

                // Invokes the picker's non-public changeValueByOne(boolean) with true through
                // reflection after the value has been set. If reflection fails, the stack trace is
                // printed and the wheel keeps the value set above.
                CallPrivateMethod(spinnerSingle, "changeValueByOne", true);
            }
            break;

            case SpecialLeHdrHdrFrames: {
                // initialize the date
                int _value = getLeHdrFrameIndex((int) contentVal);
                if( _value < 0 || _value >= 9 ) {
                    _value = 0;
                }

                // inflate the layout
                inflate(context, R.layout.picker_single_picker, this);

                // init the single spinner
                NumberPicker spinnerSingle = (NumberPicker) findViewById(R.id.np_1);
                // Nine positions, 0 to 8, which getLeHdrFrameValue turns into 3 to 19 frames.
                setSpinnerMaxMin(spinnerSingle, 8, 0);
                spinnerSingle.setValue(_value);
                spinnerSingle.setOnValueChangedListener(mSpecialLeHdrHdrFramesChangedListener);
                spinnerSingle.setFormatter(specialLeHdrHdrFramesFormatter);

                CallPrivateMethod(spinnerSingle, "changeValueByOne", true);
            }
            break;

            default:
                break;
        }
    }


    /**
     * Sets a wheel's range and stops it from wrapping from max back to min; every wheel built in
     * the constructor goes through here.
     */
    private void setSpinnerMaxMin(NumberPicker spinner, int max, int min) {
        spinner.setMaxValue(max);
        spinner.setMinValue(min);
        spinner.setWrapSelectorWheel(false);            // don't restart

        // Keep the picker's child views from taking focus
        spinner.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }


    /**
     * Set the callback that is notified when a picker value changes.
     *
     * @param callback the callback, if null will do nothing
     */
    public void setOnDateTimeChangedListener(OnDateTimeChangedListener callback) {
        mOnDateTimeChangedListener = callback;
    }


    /**
     * Each time-wheel listener stores its new value and then rebuilds the full millisecond total,
     * so a change to one wheel reports the combined time of all four.
     */
    private NumberPicker.OnValueChangeListener mOnHourChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mHour = newVal;
                    onDateTimeChanged(TIME_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnMinuteChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mMinute = newVal;
                    onDateTimeChanged(TIME_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnSecondChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mSecond = newVal;
                    onDateTimeChanged(TIME_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnMillsecondChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mMillsecond = newVal;
                    onDateTimeChanged(TIME_TYPE);
                }
            };

    /**
     * Each digit-wheel listener stores its digit and then reports the whole five-digit number
     * rebuilt from all the digit fields.
     */
    private NumberPicker.OnValueChangeListener mMillionChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    million = newVal;
                    onDateTimeChanged(NUMBER_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mThousandChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    thousand = newVal;
                    onDateTimeChanged(NUMBER_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnHundredChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    hundred = newVal;
                    onDateTimeChanged(NUMBER_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnTenChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    ten = newVal;
                    onDateTimeChanged(NUMBER_TYPE);
                }
            };

    private NumberPicker.OnValueChangeListener mOnOneChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    one = newVal;
                    onDateTimeChanged(NUMBER_TYPE);
                }
            };


    /**
     * Reports the raw wheel index, not the string shown, and skips onDateTimeChanged because no
     * field holds this value.
     */
    private NumberPicker.OnValueChangeListener mSpecialLeHdrEvStepChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (mOnDateTimeChangedListener != null) {
                        mOnDateTimeChangedListener.onDateTimeChanged(PickerManager.this, newVal);
                    }
                }
            };

    /**
     * Converts the index to a frame count before reporting; for example, index 2 is reported as 7.
     */
    private NumberPicker.OnValueChangeListener mSpecialLeHdrHdrFramesChangedListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int _currFrame = getLeHdrFrameValue(newVal);
                    if (mOnDateTimeChangedListener != null) {
                        mOnDateTimeChangedListener.onDateTimeChanged(PickerManager.this, _currFrame);
                    }
                }
            };


    /**
     * Rebuilds the value from the stored fields according to numberType; with no listener set,
     * nothing is computed.
     */
    private void onDateTimeChanged(int numberType) {
        if (mOnDateTimeChangedListener != null) {
            if (TIME_TYPE == numberType) {
                // Reverses the split in the constructor: 45*10 + 3*1000 + 2*60000 + 1*3600000 =
                // 3723450. The products are int before widening to long. At the wheel maxima (99 h
                // 59 m 59 s 99) the total is 359999990, which is within int range.
                long timeValue = mMillsecond * 10 + mSecond * 1000 + mMinute * 60 * 1000 + mHour * 3600 * 1000;
                mOnDateTimeChangedListener.onDateTimeChanged(this, timeValue);
            } else {
                // Weights each digit by its position, so digits 1, 2, 3, 4, 5 from million down to
                // one give 12345.
                long numberValue = one + ten * 10 + hundred * 100 + thousand * 1000 + million * 10000;
                mOnDateTimeChangedListener.onDateTimeChanged(this, numberValue);
            }
        }

    }

    /**
     * Maps an index to a frame count: odd counts starting at 3 for index 0 and rising by 2, so
     * index 8 is 19.
     */
    private int getLeHdrFrameValue(int idx) {
        return (idx + 1) * 2 + 1;
    }

    /**
     * Maps a frame count back to an index with integer division, so 7 and 8 both give 2; callers
     * must range-check the result, as the constructor does.
     */
    private int getLeHdrFrameIndex(int hdrFrame) {
        return (hdrFrame - 1)/2 - 1;
    }


    /**
     * Calls a method that takes one boolean, by name and through reflection, with access checks
     * turned off. getDeclaredMethod searches only the exact runtime class and not its
     * superclasses. Reflection errors are printed and swallowed, so the caller cannot tell whether
     * the call happened; a null object throws NullPointerException from getClass.
     */
    public static <O> void CallPrivateMethod(O object, String methodName, boolean parament){
        try{
            // 获得类的私有方法

            Class<?> objectClass = object.getClass();
            Method method = objectClass.getDeclaredMethod(methodName, boolean.class);
            //设置Accessible属性为true
            method.setAccessible(true);
            // 调用该方法
            method.invoke(object, parament);
        }catch(NoSuchMethodException e){
            e.printStackTrace();
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }catch(IllegalAccessException e){
            e.printStackTrace();
        }catch(InvocationTargetException e){
            e.printStackTrace();
        }
    }
}
