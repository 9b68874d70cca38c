package lnw.lnwshoplib;

public class OrderSelectOrderView extends LnwActivity {
}
