/*
 * Plain holder of an app's color settings: three bar colors required by the constructor, optional
 * Integer colors that stay null until set, and a list of shop segment colors.
 */
package mike.utils;

import java.util.ArrayList;

public class YourAppColors {
    public int barColor;
    public int textBarColor; //todo text or icon in bar
    public int textBarUnselectedColor;
    public Integer alphaBar = null;
    public Integer roundedBG = null;
    public Integer lightBG = null;
    /**  0 is main  */
    public ArrayList<Integer> shopSegments;
    public Integer gradientBG = null;


    public YourAppColors(int barColor, int textBarColor, int textBarUnselectedColor) {
        this.barColor = barColor;
        this.textBarColor = textBarColor;
        this.textBarUnselectedColor = textBarUnselectedColor;
    }
}
