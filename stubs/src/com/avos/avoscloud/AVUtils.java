// Stand-in for the LeanCloud SDK's AVUtils: copies a stored row (JSON) into an object.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSON;

public class AVUtils {

    public static void copyPropertiesFromJsonStringToAVObject(String content, AVObject object) {
        object.fill(JSON.parseObject(content));
    }
}
