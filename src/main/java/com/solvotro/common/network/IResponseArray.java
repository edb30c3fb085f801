/*
 * Response whose data holds the payload when it is a JSON array.
 */
package com.solvotro.common.network;

import com.alibaba.fastjson.JSONArray;

public class IResponseArray extends BaseResponse {
    public JSONArray data;
}
