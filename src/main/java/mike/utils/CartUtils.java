/*
 * Switches a text button between an edit state and a done state, changing its text, color and
 * background and storing the state name as the view's tag.
 */
package mike.utils;

import android.widget.TextView;

import lnw.lnwshoplib.R;

public class CartUtils {

    /**
     * A releaseTag of "edit" or "done" forces that state. Any other value toggles: a tag of "edit"
     * becomes done, while any other tag or no tag becomes edit. For example, tag "done" with
     * releaseTag "toggle" gives edit.
     */
    public static void swapEditOrDone(TextView editButton, String releaseTag){
        if (releaseTag.contentEquals("edit")) {
            editButton.setText("แก้ไข");
            editButton.setTextColor(editButton.getContext().getResources().getColor(R.color.veryHighGray));
            editButton.setTag("edit");
            editButton.setBackgroundResource(android.R.color.transparent);
        }else if (releaseTag.contentEquals("done")) {
            editButton.setText("Done");
            editButton.setTextColor(editButton.getContext().getResources().getColor(R.color.redDense));
            editButton.setTag("done");
            editButton.setBackgroundResource(R.drawable.text_rounded_stroke_reddense);
        }else{
            // toggle based on the current tag
            if (editButton.getTag()!=null){
                if( editButton.getTag().toString().contentEquals("edit")){
                    swapEditOrDone(editButton, "done");
                }else{
                    swapEditOrDone(editButton, "edit");
                }
            }else{
                swapEditOrDone(editButton, "edit");
            }
        }
    }

}
