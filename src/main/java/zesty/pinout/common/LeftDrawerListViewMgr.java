/*
 * Static table of the thirteen drawer entries, each holding a title resource, a shutter-limit
 * flag, a bit mask of which fragments exist and up to three fragment class names. Every accessor
 * that takes a position returns a neutral value (null, false, Disable, empty text or 0) for
 * positions outside the table. UpdateFeatures fills the per-entry enable flags, which stay false
 * until it runs. GetViewIndex links a running status to an entry, which getShowStyle uses to mark
 * the running entry. GetFragment builds fragments by reflection from their stored class names.
 */
package zesty.pinout.common;

import android.content.Context;
import android.support.v4.app.Fragment;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.database.UserMgr;

public class LeftDrawerListViewMgr
{
	/**
	 * Enable is for entries usable now, Disable for shutter entries blocked by another running
	 * mode, and Running for the entry matching the selected device's status.
	 */
	public static enum ItemShowStyle
	{
		Enable,
		Disable,
		Running,
	}
	
	/**
	 * Chooses which of an Item's three fragment names GetFragment loads: fragment0, fragment1 or
	 * fragment2, in declaration order.
	 */
	public static enum FragmentType
	{
		ShutterNoRelated,
		Settings,
		Shutter,
	}
	
	/**
	 * Distinct bits combined with | in each Item; ShutterNoRelated, ShutterSetting and Shutter say
	 * which fragment name is present.
	 */
	public static final int FragmentMask_ShutterNoRelated = 1;
	public static final int FragmentMask_ShutterSetting = 2;
	public static final int FragmentMask_Shutter = 4;
	public static final int FragmentMask_VoiceShutter = 8;
	public static final int FragmentMask_ExternalSetting = 16;
	
	private static class Item
	{
		public Item(int index, int tittleResId, boolean isShutterLimitItem, int fragmentMap, String fragment0, String fragment1, String fragment2)
		{
			// These checks tie the mask to the other arguments. A fragment name is non-null
			// exactly when its bit is set, the VoiceShutter bit appears only on index 0, and
			// ExternalSetting appears exactly on shutter-limit items. Example: index 2 has 16 | 2
			// | 4 = 22, no fragment0 and both other names.
			PinoutAssert.ASSERT( ((fragmentMap & FragmentMask_ShutterNoRelated) == 0) == (fragment0 == null) );
			PinoutAssert.ASSERT( ((fragmentMap & FragmentMask_ShutterSetting) == 0) == (fragment1 == null) );
			PinoutAssert.ASSERT( ((fragmentMap & FragmentMask_Shutter) == 0) == (fragment2 == null) );
			PinoutAssert.ASSERT( ((fragmentMap & FragmentMask_VoiceShutter) == 0) == (index != 0) );
			PinoutAssert.ASSERT( ((fragmentMap & FragmentMask_ExternalSetting) == 0) == (false == isShutterLimitItem) );
			
			this.index = index;
			this.tittleResId = tittleResId;
			this.isShutterLimitItem = isShutterLimitItem;
			this.fragmentMap = fragmentMap;
			this.fragment0 = fragment0;
			this.fragment1 = fragment1;
			this.fragment2 = fragment2;
		}
		
		public ItemShowStyle getShowStyle()
		{
			// Only shutter-limit items can be disabled, and with no selected running info all of
			// them are enabled.
			if (isShutterLimitItem == false) return ItemShowStyle.Enable;
			
			BlePinoutRunningInfo curInfo = BlePinoutInfoMgr.GetSelectedRunningInfo();
			if (curInfo == null) return ItemShowStyle.Enable;
			// A status GetViewIndex does not list maps to 0, so the simple release entry then
			// shows Running and the other shutter items show Disable.
			if (GetViewIndex(curInfo.mStatus) != this.index) return ItemShowStyle.Disable;
			
			return ItemShowStyle.Running;
		}
		
		final int index;
		final int tittleResId;
		final boolean isShutterLimitItem;
		final int fragmentMap;
		final String fragment0;
		final String fragment1;
		final String fragment2;

		// set by UpdateFeatures
		boolean isFeatureEnable;
	}
	
	/**
	 * Each Item's index must equal its array position, because lookups use the position while
	 * getShowStyle compares the stored index with GetViewIndex. UpdateFeatures, GetFeatureName and
	 * GetViewIndex also hard-code these positions.
	 */
	private static final Item[] _item = new Item[]
	{
		// index, tittle, isShutterLimitItem, fragmentMap, fragment0, fragment1, fragment2
		
		new Item(0, R.string.tittle_simple_release, true, 
				FragmentMask_ExternalSetting | FragmentMask_VoiceShutter | FragmentMask_Shutter,
				null, null, "SimpleReleaseShutterFragment"),
		
		new Item(1, R.string.tittle_long_exposure, true, 
				FragmentMask_ExternalSetting | FragmentMask_Shutter, 
				null, null, "LongExposureShutterFragment"),
		
		new Item(2, R.string.tittle_timed_release, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "TimedReleaseSetTimeFragment", "TimedReleaseShutterFragment"),
		
		new Item(3, R.string.tittle_time_lapse, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "TimeLapseSetTimeFragment", "TimeLapseShutterFragment"),
		
		new Item(4, R.string.tittle_distance_lapse, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "DistanceLapseSetTimeFragment", "DistanceLapseShutterFragment"),
		
		new Item(5, R.string.tittle_star_trail, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "StarTrailSetTimeFragment", "StarTrailShutterFragment"),
		
		new Item(6, R.string.tittle_geo_tagging, false, 
				FragmentMask_ShutterNoRelated,
				"GeoTaggingFragment", null, null),
		
		new Item(7, R.string.tittle_geo_logging, false, 
				FragmentMask_ShutterNoRelated,
				"GeoLogginFragment", null, null),
		
		new Item(8, R.string.tittle_bulb_ramping, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "BulbRampingSetTimeFragment", "BulbRampingShutterFragment"),
		
		new Item(9, R.string.tittle_le_hdr, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "LeHdrSetTimeFragment", "LeHdrShutterFragment"),
		
		new Item(10, R.string.tittle_le_hdr_time_lapse, true, 
				FragmentMask_ExternalSetting | FragmentMask_ShutterSetting | FragmentMask_Shutter, 
				null, "LeHdrTimeLapseSetTimeFragment", "LeHdrTimeLapseShutterFragment"),
			
		new Item(11, R.string.tittle_loss_prevention, false, 
				FragmentMask_ShutterNoRelated,
				"LossPreventionFragment", null, null),
		
		new Item(12, R.string.tittle_settings, false, 
				FragmentMask_ShutterNoRelated,
				"SettingFragment", null, null),
	};
	
	
	/**
	 * Copies the feature flags into the entries by fixed position; any nonzero flag enables its
	 * entry.
	 */
	public static void UpdateFeatures(UserMgr.Features feature)
	{
		// simple release, long exposure and timed release are always enabled
		_item[0].isFeatureEnable = true;
		_item[1].isFeatureEnable = true;
		_item[2].isFeatureEnable = true;
		_item[3].isFeatureEnable = (feature.mFeature_TimeLapse == 0) ? false:true;
		_item[4].isFeatureEnable = (feature.mFeature_DistanceLapse == 0) ? false:true;
		_item[5].isFeatureEnable = (feature.mFeature_StarTrail == 0) ? false:true;
		_item[6].isFeatureEnable = (feature.mFeature_GeoTagging == 0) ? false:true;
		_item[7].isFeatureEnable = (feature.mFeature_GeoLogging == 0) ? false:true;
		_item[8].isFeatureEnable = (feature.mFeature_Bulb == 0) ? false:true;
		_item[9].isFeatureEnable = (feature.mFeature_LeHdr == 0) ? false:true;
		_item[10].isFeatureEnable = (feature.mFeature_LeHdrTimeLapse == 0) ? false:true;
		_item[11].isFeatureEnable = (feature.mFeature_LossPrevention == 0) ? false:true;
		_item[12].isFeatureEnable = (feature.mFeature_Settings == 0) ? false:true;
	}
	
	
	/**
	 * Returns null for a position with no name.
	 */
	public static String GetFeatureName(int index)
	{
		String feature = null;
		switch (index)
		{
			case 0:	feature = "SimpleRelease";			break;
			case 1:	feature = "LongExposure";			break;
			case 2:	feature = "TimedRelease";			break;
			case 3:	feature = "Timelapse";				break;
			case 4:	feature = "DistanceLapse";			break;
			case 5:	feature = "StarTrail";				break;
			case 6:	feature = "Geotagging";				break;
			case 7:	feature = "Geologging";				break;
			case 8:	feature = "Bulb";					break;
			case 9:	feature = "LEHDR";					break;
			case 10:feature = "LEHDRTimelapse";			break;
			case 11:feature = "LossPrevention";			break;
			case 12:feature = "Settings";			break;
		}
		
		return feature;
	}
	
	
	/**
	 * Maps a running status to its entry position; unlisted statuses give 0, the simple release
	 * entry.
	 */
	public static int GetViewIndex(BlePinoutRunningInfo.Status status)
	{
		int index = 0;
		switch (status)
		{
			case LongExposure:		index = 1;		break;
			case TimedRelease:		index = 2;		break;
			case TimeLapse:			index = 3;		break;
			case DistanceLapse:		index = 4;		break;
			case StarTrail:			index = 5;		break;
			case BulbRamping:		index = 8;		break;
			case LeHdr:				index = 9;		break;
			case LeHdrTimeLapse:	index = 10;		break;
			default:	break;
		}
		
		return index;
	}
	
	
	public static Fragment GetFragment(int index, FragmentType fragmentType)
	{
		if (index < 0 || index >= _item.length) return null;
		
		String fragmentName = null;
		switch (fragmentType)
		{
			case ShutterNoRelated:	fragmentName = _item[index].fragment0;	break;
			case Settings:			fragmentName = _item[index].fragment1;	break;
			case Shutter:			fragmentName = _item[index].fragment2;	break;
			default:
				return null;
		}

		Fragment fragment = null;
		try 
		{
			// Example: index 3 with Settings loads
			// zesty.pinout.home.frag.TimeLapseSetTimeFragment. The class needs an accessible
			// no-argument constructor, and a missing class or failed creation leaves null.
			fragment = (Fragment)(Class.forName("zesty.pinout.home.frag." + fragmentName).newInstance());
		}
		catch (InstantiationException e)
		{
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		
		return fragment;
	}
	
	
	public static boolean IsShutterLimitItem(int index)
	{
		if (index < 0 || index >= _item.length) return false;
		
		return _item[index].isShutterLimitItem;
	}
	
	public static boolean IsFeatureEnabled(int index)
	{
		if (index < 0 || index >= _item.length) return false;
		
		return _item[index].isFeatureEnable;
	}
	
	public static ItemShowStyle GetItemShowStyle(int index)
	{
		if (index < 0 || index >= _item.length) return ItemShowStyle.Disable;
		
		return _item[index].getShowStyle();
	}
	
	public static int GetItemCount()
	{
		return _item.length;
	}
	

	// tittle of the item that belongs to a running status
	public static String GetItemTittle(Context context, BlePinoutRunningInfo.Status status)
	{
		int index = GetViewIndex(status);
		return GetItemTittle(context, index);
	}
	
	
	// get item tittle no matter enabled or disabled
	public static String GetItemTittle(Context context, int index)
	{
		if (index < 0 || index >= _item.length) return "";
		
		return context.getString(_item[index].tittleResId);
	}
	
	/**
	 * Returns the mask bits as given in the table, to be tested against the FragmentMask
	 * constants; 0 for an out-of-range position.
	 */
	public static int GetFragmentMask(int index)
	{
		if (index < 0 || index >= _item.length) return 0;
		
		return _item[index].fragmentMap;
	}
	
}
