/*
 * Receives the result of each helper call, passed as an Object.
 */
package com.velnovo.center.util;

public interface IRemoteCallBack{
    boolean result(Object data);
}
