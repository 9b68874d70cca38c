package lnw.lnwshoplib;

public class CartAddressView extends LnwActivity {
}
