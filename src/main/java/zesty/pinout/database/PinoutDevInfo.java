/*
 * Defines the ActiveAndroid table that stores one row per remembered BLE camera device. Each
 * public field maps to a named column, and PinoutDevInfoMgr looks rows up by the address column.
 */
package zesty.pinout.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PinoutDevInfo")
public class PinoutDevInfo extends Model {
	
	@Column(name = "pinout_dev_address")
	public String mAddress;
	
	@Column(name = "pinout_dev_localName")
	public String mLocalName;
	
	@Column(name = "pinout_dev_cameraType")
	public String mCameraType;
	
	@Column(name = "pinout_dev_firmware")
	public String mFirmware;

	@Column(name = "pinout_dev_manufacturer")
	public String mManufacturer;
	
	@Column(name = "pinout_dev_model")
	public String mModel;
	
	@Column(name = "pinout_dev_serial")
	public String mSerial;
	
	/**
	 * These coordinates are copied from the device's loss info each time updateItem saves the row.
	 */
	@Column(name = "pinout_dev_lossLatitude")
	public double mLossLatitude;
	
	@Column(name = "pinout_dev_lossLongitude")
	public double mLossLongitude;
}
