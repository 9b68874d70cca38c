package lnw.lnwshoplib;

public class LnwContact extends LnwActivity {
}
