// Stand-in for the maker's framework class com.tormeria.framework.response.IError, which no registry serves.
package com.tormeria.framework.response;

/**
 * An error with a code and a message; enums such as ErrorEnum implement it.
 */
public interface IError {

    String getErrCode();

    String getMsg();
}
