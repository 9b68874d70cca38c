package lnw.lnwshoplib;

public class CartSelectCouponView extends LnwActivity {
}
