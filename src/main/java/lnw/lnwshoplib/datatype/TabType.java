/*
 * Names the five tab kinds a value can refer to.
 */
package lnw.lnwshoplib.datatype;

public enum TabType{News, Shops, LnwShop, Forum, Account}
