/*
 * Holds one user's profile fields parsed from a JSON response, along with the user's shop lists
 * and an avatar bitmap that is downloaded on demand. The JSONObject constructor reads the nested
 * profile object and fills in defaults for missing names and avatar. It also builds the optional
 * shop lists. setAvatarTo then fills an ImageView: it downloads from picurl while pic is still
 * null, and reuses the cached Bitmap after that.
 */
package lnw.lnwshoplib.datatype;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.OnDownloadComplete;

import mike.utils.DownloadImageTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public String user_id;
    public String name;
    public String email;
    public String firstName;
    public String surName;
    public String gender;
    public String birthday;
    public String tel;
    public String facebook;
    public String twitter;
    public String picurl;
    /**
     * Stays null until a download started by setAvatarTo completes; the JSON constructor never
     * sets it.
     */
    public Bitmap pic;   // bitmap pic (internal use)
    /**
     * Both lists stay null unless the JSON held a non-null myshops or favshops array, so callers
     * must check for null before use.
     */
    public ArrayList<ShopData> myShops;
    public ArrayList<ShopData> favShops;

    /**
     * Leaves every field null, for callers that fill the fields by hand.
     */
    public UserData(){

    }


    /*
    * email
    * user_id
    * status
    * profile: {
          avatar
          birthday
          display_name
          email
          facebook
          firstname
          gender
          id
          lastname
          telephone
          total_user_shop
          twitter
          user_group_id }
    * myshops (optional)
    * favshops (optional)*/
    public UserData(JSONObject jo) throws JSONException {
        // getJSONObject throws JSONException when profile is missing, and each getString below
        // throws for its own missing key, so a bad response fails the whole construction.
        JSONObject profile = jo.getJSONObject("profile");
        name = profile.getString("display_name");
        email = profile.getString("email");
        // isNull is true both for an absent key and for a JSON null, so either case yields an
        // empty name instead of an exception.
        firstName = profile.isNull("firstname") ? "" : profile.getString("firstname");
        surName = profile.isNull("lastname") ? "" : profile.getString("lastname");
        gender = profile.getString("gender");
        birthday = profile.getString("birthday");
        tel = profile.getString("telephone");
        facebook = profile.getString("facebook");
        twitter = profile.getString("twitter");

        // A missing or null avatar falls back to a fixed default picture URL, so picurl is never
        // null after this constructor.
        if(profile.isNull("avatar")){
            picurl = "http://shop.example/images/nopicture.jpg";
        } else {
            picurl = profile.getString("avatar");
        }

        // A top-level user_id takes priority; otherwise the profile id is used, and that key must
        // then be present.
        if(jo.has("user_id")){
            user_id = jo.getString("user_id");
        } else {
            user_id = profile.getString("id");
        }



        // Each array element is passed to the ShopData JSON constructor in order; an element that
        // is not an object makes getJSONObject throw.
        if(!jo.isNull("myshops")){
            JSONArray jsonArray = jo.getJSONArray("myshops");
            myShops = new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject arrayJsonObject = jsonArray.getJSONObject(i);
                myShops.add(new ShopData(arrayJsonObject));
            }
        }


        if(!jo.isNull("favshops")){
            JSONArray jsonArray = jo.getJSONArray("favshops");
            favShops = new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject arrayJsonObject = jsonArray.getJSONObject(i);
                favShops.add(new ShopData(arrayJsonObject));
            }
        }

    }

    public void setAvatarTo(ImageView imgv){

        // A null pic means no download has finished yet, and every call made in that state starts
        // another DownloadImageTask.
        if(pic == null){
            new DownloadImageTask(imgv, new OnDownloadComplete() {
                @Override
                public void onDownloadImageComplete(int shopID, Object callBack, int ID) {
                    // Caches the downloaded result so later calls set the bitmap directly; the
                    // shopID and ID arguments are not used here.
                    pic = (Bitmap) callBack;
                    imgv.setImageBitmap(pic);
                }
            }).execute(picurl);

        } else {
            imgv.setImageBitmap(pic);
        }


    }
}
