package lnw.lnwshoplib;

public class OrderDetailView extends LnwActivity {
}
