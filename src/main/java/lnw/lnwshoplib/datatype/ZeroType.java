package lnw.lnwshoplib.datatype;

/**
 * Kinds of empty or unavailable state a screen can show instead of its content.
 */
public enum ZeroType {
  no_myshop, // ไม่มีชอบ
  no_favourite,
  no_history_shop, // ไม่มีร้านที่เคยเยี่ยมชม
  no_history_product, //ไม่มีสิ้นค้าที่เคยเยี่ยมชม
  no_shop_board, // ยังไม่มี webboard
  no_internet,
  shop_close, // ร้านค้ไม่พร้อมทำการ
  no_search_shop, // ไม่มีร้านค้าที่ตรงความการค้นหา
  no_category, // ไม่มีประเภทสินค้า
  no_order, // ไม่มีรายวการสั่งหา
  no_cart, // ไม่มีสินค้าในรถเข็น
  no_payment, // ไม่มีการยนยันการชำระเงิน
  no_address, // ไม่พบที่อยู่จัดส่ง
  no_article, // ไม่พบบทความ
  no_message, // ไม่มีข้อความจาก admin
  no_product_des; // ไม่พบรายละเอียดสิ้นค้า
}
