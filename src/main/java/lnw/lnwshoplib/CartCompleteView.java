package lnw.lnwshoplib;

public class CartCompleteView extends LnwActivity {
}
