/*
 * Reads and writes the stored device rows by address. Every method loads all PinoutDevInfo rows
 * and scans them in Java rather than filtering in the query. Rows are not forced to have unique
 * addresses: getItem and deleteItem act on the first matching row, while updateItem acts on the
 * last one.
 */
package zesty.pinout.database;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.common.PinoutAssert;

public class PinoutDevInfoMgr {
	
	public static PinoutDevInfo getItem(String address){
		if(address == null){
			return null;
		}
		
		List<PinoutDevInfo> items = new Select()
			.from(PinoutDevInfo.class)
			.execute();

		for(PinoutDevInfo item:items){
			if(address.equals(item.mAddress)){
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Appends to the caller's list instead of replacing it. Rows with a null or empty address are
	 * skipped.
	 */
	public static void getAllItem(ArrayList<BlePinoutInfo> blePinoutInfos){
		if(blePinoutInfos == null){
			return;
		}
		
		List<PinoutDevInfo> devInfos = new Select()
			.from(PinoutDevInfo.class)
			.execute();
		
		for(PinoutDevInfo item:devInfos){
			if(item != null && item.mAddress != null && item.mAddress.length() > 0){
				blePinoutInfos.add(new BlePinoutInfo(item));
				
				// Without the multi-camera feature only the first device is loaded.
				if(UserMgr.gFeatures.mFeature_MultiCamera == 0){
					break;
				}
			}
		}
	}

	public enum UpdateResult{
		Fail,
		Updated,
		Added
	}
	
	/**
	 * This returns Added for a new row, Updated when an existing row matched, or Fail when the
	 * info or its device info is null.
	 */
	public static UpdateResult updateItem(BlePinoutInfo info){
		if(info == null || info.mDevInfo == null){
			return UpdateResult.Fail;
		}
		
		BlePinoutInfo.BlePinoutDevInfo devInfo = info.mDevInfo;
		PinoutAssert.ASSERT(devInfo.mAddress != null);

		UpdateResult result = UpdateResult.Added;
		PinoutDevInfo dbInfo = null;
		
		List<PinoutDevInfo> items = new Select()
			.from(PinoutDevInfo.class)
			.execute();

		// The loop does not stop at a match, so if addresses repeat, the last matching row is the
		// one updated.
		for(PinoutDevInfo item:items){
			if(devInfo.mAddress.equals(item.mAddress)){
				dbInfo = item;
				result = UpdateResult.Updated;
			}
		}
		
		if(dbInfo == null){
			dbInfo = new PinoutDevInfo();
		}
		
		dbInfo.mAddress = devInfo.mAddress;
		dbInfo.mLocalName = devInfo.mName;
		dbInfo.mCameraType = devInfo.mCameraType;
		dbInfo.mFirmware = devInfo.mFirmware;
		dbInfo.mManufacturer = devInfo.mManufacturer;
		dbInfo.mModel = devInfo.mModel;
		dbInfo.mSerial = devInfo.mSerial;

		// info.mLossInfo has to be non-null. Only mDevInfo is checked above.
		dbInfo.mLossLatitude = info.mLossInfo.mLatitude;
		dbInfo.mLossLongitude = info.mLossInfo.mLongitude;
		
		// save() inserts a new model and updates an existing one, which is why one code path
		// covers both results.
		dbInfo.save();
		return result;
	}
	
	public static void deleteItem(String address){
		if(address == null){
			return;
		}
		
		List<PinoutDevInfo> items = new Select()
			.from(PinoutDevInfo.class)
			.execute();

		for(PinoutDevInfo item:items){
			if(address.equals(item.mAddress)){
				// This removes only the first matching row, so any duplicates stay.
				item.delete();
				return;
			}
		}	
	}
}
