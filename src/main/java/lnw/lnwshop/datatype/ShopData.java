package lnw.lnwshop.datatype;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.SerialBitmap;

import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopData extends SugarRecord<ShopData> implements Serializable, Parcelable{

    /**
     * The avatar is not stored in the table. When reading history, it is loaded from the img
     * folder under the same file name.
     */
    @Ignore
    public SerialBitmap shopAvatar;
    public String shopName;
    public String shopDomain;
    public String shopID;
    public String shopImageURL;
    public String shopDescription;
    public Date historySaveDate = new Date();
    /**
     * Transient and ignored fields are kept neither in the database table nor in the serialized
     * history files.
     */
    @Ignore
    public transient String shopMobile;
    @Ignore
    public transient String shopEmail;
    @Ignore
    public transient JSONArray shopAddresses;
    @Ignore
    public transient JSONObject shopSocial = null;

    public String sellStatus;
    private Integer lnwpayFlag;
    private Integer lnwpayLite;
    private String shopProtocol;

    public ShopData() {
    }

    public ShopData(String domain)
    {
        shopDomain = domain;
    }

    public ShopData(JSONObject obj) throws JSONException
    {
        if (!(obj.isNull("shop_id")))
            shopID = obj.getString("shop_id");
        else if (!(obj.isNull("id"))) {
            shopID = obj.getString("id");
        }

        if (!(obj.isNull("shopname")))
            shopName = obj.getString("shopname");
        else if (!(obj.isNull("name"))) {
            shopName = obj.getString("name");
        }

        if ((obj.isNull("domain")))
        {
            String tempurl = obj.getString("url");
            tempurl = tempurl.replace("http://","");
            tempurl = tempurl.replace("https://","");

            if (tempurl.charAt(tempurl.length()-1) == '/')
                tempurl = tempurl.substring(0,tempurl.length()-1);

            shopDomain = tempurl;
        }
        else
            shopDomain = obj.getString("domain");

        if (!(obj.isNull("avatar")))
            shopImageURL = obj.getString("avatar");

        if (!(obj.isNull("description")))
            shopDescription = obj.getString("description");
        else if (!(obj.isNull("desc"))) {
            shopDescription = obj.getString("desc");
        }


        if (!(obj.isNull("mobile")))
            shopMobile = obj.getString("mobile");

        if (!(obj.isNull("email")))
            shopEmail = obj.getString("email");

        if (!(MikeUtils.checkJsonArrayEmpty(obj, "addresses")))
            shopAddresses = obj.getJSONArray("addresses");

        if (!(obj.isNull("social")))
            shopSocial = obj.getJSONObject("social");

        if (!(obj.isNull("sell_status")))
            sellStatus = obj.getString("sell_status");

        if (!(obj.isNull("lnwpay_flag")))
            lnwpayFlag = obj.getInt("lnwpay_flag");

        if (!(obj.isNull("is_lnwpay_lite")))
            lnwpayLite = obj.getInt("is_lnwpay_lite");

        if (!(obj.isNull("url")))
            shopProtocol = obj.getString("url").split("://")[0];
    }

    /**
     * The addresses and social objects are shared with the source, not duplicated.
     */
    public static ShopData getNewShopData(ShopData sd)
    {
        ShopData sd2 = new ShopData(sd.shopDomain);
        sd2.shopName = sd.shopName;
        sd2.shopID = sd.shopID;
        sd2.shopImageURL = sd.shopImageURL;
        sd2.shopDescription = sd.shopDescription;
        sd2.historySaveDate = sd.historySaveDate;
        sd2.shopMobile = sd.shopMobile;
        sd2.shopEmail = sd.shopEmail;
        sd2.shopAddresses = sd.shopAddresses;
        sd2.shopSocial = sd.shopSocial;
        sd2.lnwpayFlag = sd.lnwpayFlag;
        sd2.lnwpayLite = sd.lnwpayLite;
        sd2.shopProtocol = sd.shopProtocol;
        return sd2;
    }

    public void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(this);
    }

    public void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
    }


    public void saveReferenceShop()
    {
        if(shopID!=null)
        {
            List<ShopData> check =  ShopData.find(ShopData.class,"shop_id = ?",shopID);
            if(check.size()==0)
            {
                //new add
                this.historySaveDate.setTime(0);
                save();
            }
        }
    }


    public void saveShop()
    {
        if(shopID!=null)
        {
            List<ShopData> check =  ShopData.find(ShopData.class,"shop_id = ?",this.shopID);
            if(check.size()==0)
            {
                //new add
                this.historySaveDate = new Date();
                save();
            }
            else
            {
                //already add update save date only
                check.get(0).historySaveDate = new Date();
                check.get(0).save();
            }
        }
        else
        {
            // Without an id, the domain is the match key. An existing row only has its save date
            // refreshed; its other fields are not overwritten.
            List<ShopData> check =  ShopData.find(ShopData.class,"shop_domain = ?",this.shopDomain);
            if(check.size()==0)
            {
                //new add
                this.historySaveDate = new Date();
                save();
            }
            else
            {
                //already add update save date only
                check.get(0).historySaveDate = new Date();
                check.get(0).save();
            }
        }
    }

    public void deleteShop()
    {
        if(shopID!=null)
        {
            List<ShopData> check =  ShopData.find(ShopData.class,"shop_id = ?",shopID);
            // Every row with this id either goes or is hidden from history, depending on whether
            // favourites still use it.
            for(int i=0;i<check.size();i++)
            {
                //check if this shop in favorite
                if( ProductData2.find(ProductData2.class,"shop_id = ?",check.get(i).shopID).size()==0)
                {
                    check.get(i).delete(); //delete if not fav
                }
                else
                {
                    check.get(i).historySaveDate.setTime(0); //dont delete if in fav
                    check.get(i).save();
                }
            }
        }
    }

    public static List<ShopData> getShopFromHistory()
    {
         List<ShopData> listS =  listAll(ShopData.class);
         // History keeps at most this many shops, newest first.
         int maxShops = 30;

        for(int i=listS.size()-1;i >= 0;i--)
        {
            // A save date of 0 marks a row kept only because favourites refer to it. Such rows are
            // not part of history.
            if(listS.get(i).historySaveDate.getTime()==0)
                listS.remove(i);
        }

        Collections.sort(listS, new Comparator<ShopData>() {
            public int compare(ShopData o1, ShopData o2) {
                if (o1.historySaveDate.before(o2.historySaveDate)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        if(listS.size()>maxShops)
        {
            //loop only entries beyond the limit
            for(int i = listS.size()-1;i >= maxShops;i--)
            {
                //check if this shop is not in fav then we will delete it from database and remove it from list
                if( listS.get(i).shopID==null || ProductData2.find(ProductData2.class,"shop_id = ?",listS.get(i).shopID).size()==0)
                {
                    listS.get(i).delete();
                    listS.remove(i);
                }
                else
                {
                    //shop still in use by other in fav it will not belong to history
                    listS.get(i).historySaveDate.setTime(0);
                    listS.get(i).save();
                }
            }
        }

        return listS;
    }

    public void deleteByShopId(String shopID)
    {

    }

    public static Boolean getShopFromHistory(Context context,final onReadHistoryCompleted listener, SaveSerialToFile.SerialMode mode, final String select)
    {

        String directory = MikeUtils.getPaths(context,mode);

         File dir = new File(directory);
         if (dir.exists())
         {
             File[] listFile = dir.listFiles();
             if(listFile==null)
                 return false;

             int ignore_dir = 0;
             for(int i=0;i<listFile.length;i++)
             {
                 if(listFile  [i].isDirectory())
                     ignore_dir++;
             }

             // If every entry is a directory, there is no shop file to read.
             if(listFile.length<=ignore_dir+0)
                 return false;

             //sort
             Arrays.sort(listFile, new Comparator<File>() {
                 @Override
                 public int compare(File f1, File f2) {
                     //new => old
                     return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                 }
             });

             ArrayList<String> myticket = new ArrayList<String>();


             for(int i = 0;i<listFile.length ;i++)
             {
                 // With a filter, only file names containing the given text are read.
                 if(select!=null)
                 {
                     if(listFile[i].getName().contains(select))
                     {
                         myticket.add(listFile[i].getName());
                     }
                 }
                 else
                 {
                     myticket.add(listFile[i].getName());
                 }
             }

             if(myticket.size()>0)
             {

                 String files[] = new String[myticket.size()];

                 for(int i = 0;i < myticket.size();i++)
                 {
                     files[i] =  myticket.get(i);
                 }

                 // The application context is passed so the background task does not hold on to a
                 // shorter-lived context.
                 ReadShopHistory readTask = new ReadShopHistory(directory,listener,context.getApplicationContext());
                 readTask.execute(files);
                 return true;
             }
             else
                 return false;

         }
         else
         {
             return false;
         }
    }

    private static class ReadShopHistory extends AsyncTask<String,Integer,ShopData[]>
    {

        int mylength;
        String fileDir;
        onReadHistoryCompleted listener;
        ArrayList<ShopData> tmp;
        int resultLastPop = 0;
        Context tempContext;

        public ReadShopHistory(String filedir,onReadHistoryCompleted listener2)
        {
            this.fileDir = filedir;
            listener = listener2;
        }

        public ReadShopHistory(String filedir,onReadHistoryCompleted listener2, Context context)
        {
            this.fileDir = filedir;
            listener = listener2;
            tempContext = context;
        }

        @Override
        protected ShopData[] doInBackground(String... strings) {

            //check has /img folder
            String checkImgFolder = fileDir + "/img/";

            boolean isImagesFolderExist = false;

            File fileCheckImg = new File(checkImgFolder);
            if(fileCheckImg.exists())
                isImagesFolderExist = true;

            // The "img" entry is skipped in the loop, so the result holds one slot fewer when that
            // name is among those given. For example, 5 names including "img" give 4 slots.
            ShopData[] res = new ShopData[strings.length-(Arrays.asList(strings).contains("img")?1:0)];
            int ln = 0;

            for(int i = 0;i< strings.length;i++)
            {
                try
                {
                    mylength = strings.length;
                    if (strings[i].equals("img")) {
                        continue;
                    }

                    FileInputStream inputStream = new FileInputStream(fileDir + "/" + strings[i]);

                    try {
                        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                        res[ln] = (ShopData) objectInputStream.readObject();

                        //set avatar if exist
                        if (isImagesFolderExist) {
                            res[ln].shopAvatar = new SerialBitmap(BitmapFactory.decodeFile(fileDir + "/img/" + strings[i]));
                        }

                        File file = new File(fileDir + "/" + strings[i]);
                        // The file's modification time replaces the serialized save date, so the
                        // list order matches the sort done before reading.
                        res[ln].historySaveDate = new Date(file.lastModified());

                    } catch (Exception ee) {
                        Log.e("mike", "read file from " + fileDir + "/" + strings[i] + "fail");
                        MikeUtils.mikeHandleError(ee);

                        try {
                            inputStream.close();

                            System.gc();

                            // Only truncated or class-incompatible files are deleted. Other read
                            // errors leave the file in place.
                            if (ee instanceof EOFException || ee instanceof InvalidClassException) {
                                doDeleteFile(new File(fileDir + "/" + strings[i]), tempContext);
                            }
                        } catch (Exception e2) {
                            Log.d("myapp", "fail to close steam " + e2.getMessage());
                        }
                    }

                    inputStream.close();
                    // a file that could not be read gives no shop to the listener
                    if (res[ln] == null)
                        continue;

                    if (tmp == null)
                        tmp = new ArrayList<ShopData>();

                    tmp.add(res[ln]);

                    // Progress is a percentage of strings.length - 1, which assumes one entry is
                    // the "img" folder. For example, with 5 names the first shop read reports
                    // (1/4)*100 = 25.
                    publishProgress((int) (((float) (ln + 1) / (float) (strings.length - 1)) * 100));

                    ln++;
                }
                catch (Exception e)
                {

                    Log.e("mike","convert file to object fail");
                    MikeUtils.mikeHandleError(e);

                    //something error like java.io.EOFException or InvalidClassException
                    if(e.getCause()!=null)
                    {
                       // A serialVersionUID mismatch means every stored file is unreadable, so all
                       // entries are removed, including the contents of subfolders.
                       if(e.getCause().toString().contains("serialVersionUID")) {

                           //old files are not compatible and must be deleted (all files)
                           for(int j=0;j<strings.length;j++) {
                               File myFile = new File(fileDir + "/" + strings[j]);

                               if(myFile.isDirectory()) {
                                   MikeUtils.removeFilesInDirectory(fileDir + "/" + strings[j]);
                               }

                               myFile.delete();

                           }
                       }
                       else {
                           File myFile = new File(fileDir + "/" + strings[i]);

                           try {
                               System.gc();

                               if (e instanceof EOFException || e instanceof InvalidClassException) {
                                   doDeleteFile(myFile, tempContext);
                               }
                           } catch (Exception e2) {
                               Log.d("myapp", "fail to close steam " + e2.getMessage());
                           }
                       }
                    }

                    // Reading stops at the first file that fails outside the inner catch. Slots
                    // not yet filled stay null in the returned array.
                    return res;
                }

            }

            return res;
        }

        /**
         * Each deletion route is tried only while the file still exists. The content resolver is
         * the last route and needs a non-null context.
         */
        private void doDeleteFile(File myFile, Context context) throws Exception {

            if(!myFile.canWrite())
            {
                myFile.setExecutable(true,false);
                myFile.setReadable(true,false);
                myFile.setWritable(true,false);
            }

            //check file exist
            if(myFile.exists())
            {
                DocumentFile doc = DocumentFile.fromFile(myFile);

                doc.delete();
                if(myFile.exists()) {
                    myFile.delete();
                    if(myFile.exists()){

                        myFile.getAbsoluteFile().delete();
                        myFile.getCanonicalFile().delete();

                        if(myFile.exists() && context != null)
                        {
                            Uri myFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", myFile);
                            context.getContentResolver().delete(myFileUri,null,null);
                        }
                    }
                }

            }

            //still has file
            if(myFile.exists())
                Log.e("mike", "delete fail file fail");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            ShopData[] tmp2 = new ShopData[1];
            // Each publishProgress delivers exactly one shop, in read order. resultLastPop points
            // at the next shop not yet sent to the listener.
            tmp2[0] = tmp.get(resultLastPop++);
            listener.onReadShopHistoryDone(tmp2,values[0],mylength);

            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(ShopData[] shopData) {

            super.onPostExecute(shopData);
            // A negative progress marks the final call and carries the item count. For example, 3
            // shops give progress -3 and itemAmount 3.
            listener.onReadShopHistoryDone(shopData,-1*shopData.length,shopData.length);
            tmp = null;
            tempContext = null;
        }
    }

    //listener
    public interface onReadHistoryCompleted
    {
        public void onReadShopHistoryDone(ShopData[] res, int progress, int itemAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shopDomain);
        out.writeString(shopName);
        out.writeString(shopID);
        if(historySaveDate == null)
            out.writeLong(0);
        else
            out.writeLong(historySaveDate.getTime());
        out.writeString(shopImageURL);
        out.writeString(shopDescription);
        out.writeString(shopMobile);
        out.writeString(shopEmail);
        out.writeValue(lnwpayFlag);
        out.writeValue(lnwpayLite);
    }

    public static final Parcelable.Creator<ShopData> CREATOR = new Parcelable.Creator<ShopData>() {
        public ShopData createFromParcel(Parcel in) {

            // The read order must match writeToParcel: domain, name, id, date, image url,
            // description, mobile, email, then the two flags.
            ShopData sd = new ShopData(in.readString());
            sd.shopName = in.readString();
            sd.shopID = in.readString();
            sd.historySaveDate = new Date(in.readLong());
            sd.shopImageURL = in.readString();
            sd.shopDescription = in.readString();
            sd.shopMobile = in.readString();
            sd.shopEmail = in.readString();
            sd.lnwpayFlag = (Integer) in.readValue(null);
            sd.setLnwpayLite((Integer) in.readValue(null));
            return sd;
        }
        public ShopData[] newArray(int size) {
            return new ShopData[size];
        }
    };

    @Override
    public void save() {
        super.save();
    }

    /**
     * The shop domain is not copied. Addresses and social objects are shared with the target.
     */
    public void cloneShopData(ShopData targetShop){
        this.shopName = targetShop.shopName;
        this.shopID = targetShop.shopID;
        this.shopImageURL = targetShop.shopImageURL;
        this.shopDescription = targetShop.shopDescription;
        this.historySaveDate = targetShop.historySaveDate;
        this.shopMobile = targetShop.shopMobile;
        this.shopEmail = targetShop.shopEmail;
        this.shopAddresses = targetShop.shopAddresses;
        this.shopSocial = targetShop.shopSocial;
        this.lnwpayFlag = targetShop.lnwpayFlag;
        this.lnwpayLite = targetShop.lnwpayLite;
        this.shopProtocol = targetShop.shopProtocol;
    }

    public void updateShop(){
        // Matching is by shop id. The first matching row takes all copied fields from this object;
        // otherwise this object is inserted as a new row.
        List<ShopData> shops = ShopData.find(ShopData.class, "shop_id = ?", this.shopID);
        if(shops != null && shops.size() > 0){
            ShopData shopData = shops.get(0);
            shopData.cloneShopData(this);
            shopData.save();
        }else{
            save();
        }
    }

    public static JSONObject getJsonFromShop(ShopData sd) throws JSONException {

        JSONObject json = new JSONObject();

        // Both key spellings are written so the JSON constructor, which accepts either, can read
        // the result back.
        if (sd.shopID != null) {
            json.put("shop_id",sd.shopID);
            json.put("id",sd.shopID);
        }

        // Both key spellings are written for the same reason as the id keys.
        if (sd.shopName != null) {
            json.put("shopname",sd.shopName);
            json.put("name",sd.shopName);
        }

        if (sd.shopDomain != null) {
            json.put("domain",sd.shopDomain);

        }

        if (sd.shopImageURL != null) {
            json.put("avatar",sd.shopImageURL);

        }

        if (sd.shopDescription != null) {
            json.put("description",sd.shopDescription);

        }

        if (sd.shopMobile != null) {
            json.put("mobile",sd.shopMobile);

        }

        if (sd.shopEmail != null) {
            json.put("email",sd.shopEmail);

        }

        if (sd.shopAddresses != null) {
            json.put("addresses",sd.shopAddresses);

        }

        if (sd.shopSocial != null) {
            json.put("social",sd.shopSocial);

        }

        if (sd.sellStatus != null) {
            json.put("sell_status",sd.sellStatus);

        }

        if (sd.getLnwpayFlag() != null) {
            json.put("lnwpay_flag",sd.getLnwpayFlag());

        }

        if (sd.getLnwpayLite() != null) {
            json.put("is_lnwpay_lite",sd.getLnwpayLite());

        }

        if (sd.getShopProtocol() != null) {
            // The url is rebuilt from the stored scheme and domain, so it is only written when a
            // scheme is known.
            json.put("url",sd.shopProtocol + "://" + sd.shopDomain);

        }

        return json;
    }

    public Integer getLnwpayFlag() {
        return lnwpayFlag;
    }

    public void setLnwpayFlag(int lnwpayFlag) {
        this.lnwpayFlag = lnwpayFlag;
    }

    public Integer getLnwpayLite() {
        return lnwpayLite;
    }

    public void setLnwpayLite(Integer lnwpayLite) {
        this.lnwpayLite = lnwpayLite;
    }

    public String getShopProtocol() {
        return shopProtocol;
    }

    public void setShopProtocol(String shopProtocol) {
        this.shopProtocol = shopProtocol;
    }

    public String getShopName(){
        // The stored name may hold escaped characters and is unescaped on every read.
        String name = MikeUtils.unescapeSpecialChar(shopName);

        return name;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopDescription(){
        // The stored description is unescaped on read, like the name.
        String description = MikeUtils.unescapeSpecialChar(shopDescription);

        return description;
    }

    public void setShopDescription(String shopDescription) {
        this.shopDescription = shopDescription;
    }
}
