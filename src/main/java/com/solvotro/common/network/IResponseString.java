/*
 * Response holding the data payload as text, with non-strings serialized to JSON.
 */
package com.solvotro.common.network;

public class IResponseString extends BaseResponse {
    public String data;
}
