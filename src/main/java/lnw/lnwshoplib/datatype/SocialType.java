/*
 * Names the five social networks a value can refer to.
 */
package lnw.lnwshoplib.datatype;

public enum SocialType {Facebook, Twitter, GooglePlus, Instagram, Line}
