/*
 * Holds the string keys for a cloud database, the feature names, the kit levels and builders for
 * each kit's feature map. The Passcode, Installation and user-record constants are field names.
 * The Feature_ constants are the keys placed in feature maps, where a value of 1 grants a feature
 * and an absent key means the feature is not granted. MakeFullKitFeatures grants all eighteen
 * features and MakeBasicKitFeatures grants seven. MakeProKitFeatures grants thirteen outright and
 * adds five only when UserMgr.gFeatures already has them, through PutCurrentFeature2Map.
 */
package zesty.pinout.database;

import java.util.HashMap;
import java.util.Map;

public class CloudDBComposition {
	
	// Definition for Passcode table.
	public static final String Table_Passcode = "Passcode";
	
	/**
	 * These constants are column and field names, so their string values are what the stored data
	 * is matched against.
	 */
	public static final String Field_Passcode_Passcode = "passcode";
	
	public static final String Field_Passcode_IsUsed = "used";
	
	public static final String Field_Passcode_User = "user";
	
	public static final String Field_Passcode_Features = "features";
	
	public static final String Field_Passcode_Kit = "kit";

	// Definition for Feature column in Passcode table.
	public static final String Feature_SimpleRelease = "SimpleRelease";
	
	public static final String Feature_LongExposure = "LongExposure";
	
	public static final String Feature_TimedRelease = "TimedRelease";
	
	public static final String Feature_TimeLapse = "Timelapse";
	
	public static final String Feature_DistanceLapse = "DistanceLapse";
	
	public static final String Feature_StarTrail = "StarTrail";
	
	public static final String Feature_GeoTagging = "Geotagging";
	
	public static final String Feature_GeoLogging = "Geologging";
	
	public static final String Feature_Bulb = "Bulb";
	
	public static final String Feature_LeHdr = "LEHDR";
	
	public static final String Feature_LeHdrTimeLapse = "LEHDRTimelapse";
	
	public static final String Feature_LossPrevention = "LossPrevention";
	
	public static final String Feature_Settings = "Settings";
	
	public static final String Feature_MultiCamera = "MultiCamera";
	
	public static final String Feature_SoundRelease = "SoundRelease";

	public static final String Feature_CameraRelease = "CameraRelease";
	
	public static final String Feature_ShakeRelease = "ShakeRelease";
	
	public static final String Feature_VolumeRelease = "VolumeRelease";
	
	// Definition for Installation table.
	public static final String Field_Installation_User = "user";
	
	// Definition for user information records.
	public static final String Field_User_DisplayName = "displayName";

	public static final String Field_User_EmailAddress = "emailAddress";
	
	public static final String Field_User_PhoneNumber = "phoneNumber";
	
	public static final String Field_User_Photo = "photo";
	
	public static final String Field_User_Kit = "kit";
	
    /**
     * This is a local file name, not a database field.
     */
    public static final String LocalPhotoFileName = "photo.jpg";

	public static final String Field_User_AuthData = "authData";
    
	/**
	 * Kit levels are ordered ints, with 0 for basic, 1 for pro and 2 for full.
	 */
	public static final int Kit_Basic = 0;
	
	public static final int Kit_Pro = 1;
	
	public static final int Kit_Full = 2;
    
	/**
	 * Each call returns a new HashMap, so callers can change it without affecting other calls.
	 */
	public static Map<String, Integer> MakeFullKitFeatures(){
		Map<String, Integer> featuresMap = new HashMap<String, Integer>();
		
        featuresMap.put(Feature_SimpleRelease,  1);
        
        featuresMap.put(Feature_LongExposure,  1);
        
        featuresMap.put(Feature_TimedRelease,  1);
        
        featuresMap.put(Feature_TimeLapse,  1);
        
        featuresMap.put(Feature_DistanceLapse,  1);
        
        featuresMap.put(Feature_StarTrail,  1);
        
        featuresMap.put(Feature_GeoTagging,  1);
        
        featuresMap.put(Feature_GeoLogging,  1);
        
        featuresMap.put(Feature_Bulb,  1);
        
        featuresMap.put(Feature_LeHdr,  1);
        
        featuresMap.put(Feature_LeHdrTimeLapse,  1);
        
        featuresMap.put(Feature_LossPrevention,  1);
		
        featuresMap.put(Feature_Settings,  1);
        
        featuresMap.put(Feature_MultiCamera,  1);
		
        featuresMap.put(Feature_SoundRelease,  1);
        
        featuresMap.put(Feature_CameraRelease,  1);
        
        featuresMap.put(Feature_ShakeRelease,  1);
        
        featuresMap.put(Feature_VolumeRelease,  1);
        
		return featuresMap;
	}
	
	/**
	 * Bulb, LEHDR, LEHDR timelapse, multi-camera and camera release keep their keys only if the
	 * current user already has them. For example, with gFeatures.mFeature_Bulb equal to 0, the
	 * result has no "Bulb" key at all rather than a 0 value.
	 */
	public static Map<String, Integer> MakeProKitFeatures(){
		Map<String, Integer> featuresMap = new HashMap<String, Integer>();
		
        featuresMap.put(Feature_SimpleRelease,  1);
        
        featuresMap.put(Feature_LongExposure,  1);
        
        featuresMap.put(Feature_TimedRelease,  1);
        
        featuresMap.put(Feature_TimeLapse,  1);
        
        featuresMap.put(Feature_DistanceLapse,  1);
        
        featuresMap.put(Feature_StarTrail,  1);
        
        featuresMap.put(Feature_GeoTagging,  1);
        
        featuresMap.put(Feature_GeoLogging,  1);
        
        PutCurrentFeature2Map(featuresMap, Feature_Bulb);
        
        PutCurrentFeature2Map(featuresMap, Feature_LeHdr);
        
        PutCurrentFeature2Map(featuresMap, Feature_LeHdrTimeLapse);
        
        featuresMap.put(Feature_LossPrevention,  1);
        
        featuresMap.put(Feature_Settings,  1);
        
        PutCurrentFeature2Map(featuresMap, Feature_MultiCamera);
		
        featuresMap.put(Feature_SoundRelease,  1);
		
        PutCurrentFeature2Map(featuresMap, Feature_CameraRelease);
		
        featuresMap.put(Feature_ShakeRelease,  1);
        
        featuresMap.put(Feature_VolumeRelease,  1);
        
		return featuresMap;
	}
	
	/**
	 * Only release, long exposure, timed release, loss prevention, settings, shake and volume are
	 * included. Every other feature is absent from the map.
	 */
	public static Map<String, Integer> MakeBasicKitFeatures(){
		Map<String, Integer> featuresMap = new HashMap<String, Integer>();
		
        featuresMap.put(Feature_SimpleRelease,  1);
        
        featuresMap.put(Feature_LongExposure,  1);
        
        featuresMap.put(Feature_TimedRelease,  1);
        
        featuresMap.put(Feature_LossPrevention,  1);
        
        featuresMap.put(Feature_Settings,  1);
        
        featuresMap.put(Feature_ShakeRelease,  1);
        
        featuresMap.put(Feature_VolumeRelease,  1);
        
		return featuresMap;
	}
	
	/**
	 * This adds feature with value 1 only if it is one of the eleven features listed and the
	 * matching UserMgr.gFeatures flag is 1. A feature outside that list is never added. If any
	 * argument or UserMgr.gFeatures is null, the map is left unchanged.
	 */
	private static void PutCurrentFeature2Map(Map<String, Integer> featuresMap, String feature){
		if(featuresMap == null || feature == null || UserMgr.gFeatures == null){
			return;
		}
		
		if(((feature.equals(Feature_Bulb)) && (UserMgr.gFeatures.mFeature_Bulb == 1))
				|| ((feature.equals(Feature_LeHdr)) && (UserMgr.gFeatures.mFeature_LeHdr == 1))
				|| ((feature.equals(Feature_LeHdrTimeLapse)) && (UserMgr.gFeatures.mFeature_LeHdrTimeLapse == 1))
				|| ((feature.equals(Feature_MultiCamera)) && (UserMgr.gFeatures.mFeature_MultiCamera == 1))
				|| ((feature.equals(Feature_TimeLapse)) && (UserMgr.gFeatures.mFeature_TimeLapse == 1))
				|| ((feature.equals(Feature_DistanceLapse)) && (UserMgr.gFeatures.mFeature_DistanceLapse == 1))
				|| ((feature.equals(Feature_StarTrail)) && (UserMgr.gFeatures.mFeature_StarTrail == 1))
				|| ((feature.equals(Feature_GeoTagging)) && (UserMgr.gFeatures.mFeature_GeoTagging == 1))
				|| ((feature.equals(Feature_GeoLogging)) && (UserMgr.gFeatures.mFeature_GeoLogging == 1))
				|| ((feature.equals(Feature_SoundRelease)) && (UserMgr.gFeatures.mFeature_SoundRelease == 1))
				|| ((feature.equals(Feature_CameraRelease)) && (UserMgr.gFeatures.mFeature_CameraRelease == 1))
				){
	        featuresMap.put(feature,  1);
		}
	}
}
