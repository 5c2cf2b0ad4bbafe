/*
 * A Serializable marker type for the request objects that RestService's query, body and form
 * methods accept.
 */
package kr.co.lanvanex.rest.interfaces;

import java.io.Serializable;

public interface Dto extends Serializable {

}
