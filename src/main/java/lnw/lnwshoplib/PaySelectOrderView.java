package lnw.lnwshoplib;

public class PaySelectOrderView extends LnwActivity {
}
