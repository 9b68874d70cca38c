package lnw.lnwshoplib;

public class MainActivity extends LnwFragmentActivity {
	public static boolean searchFlag = false;
}
