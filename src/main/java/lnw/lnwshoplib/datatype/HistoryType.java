/*
 * Enumerates two history kinds, shop and product, as enum constants.
 */
package lnw.lnwshoplib.datatype;

public enum HistoryType {
    shop,
    product
}
