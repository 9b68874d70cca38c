/*
 * Writes the objects handed to execute into a per-mode directory as Java-serialized files, naming
 * each one by that mode's rule, and keeps the shop and product history directories under a size
 * cap. doInBackground creates the directory, lets deletion clear it for blog entries, then derives
 * a name for each object and calls writeToFile. Product history also stores each product's shop in
 * a shops subfolder as s<shopID>_<count>; getRightShopNumber raises that count and deleteProduct
 * lowers it. onPostExecute drops its references and runs the optional callback on the main thread.
 */
package mike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.BasicCall;

public class SaveSerialToFile extends AsyncTask<Object, Void, Boolean> {
    String dirPath;
    Context c;
    SerialMode mode;
    /**
     * BlogEntry, HistoryShop, HistoryProduct, OrderShop and CartShop each have a naming rule in
     * doInBackground; for any other value no file name is derived and nothing is written there.
     */
    public enum SerialMode{
        BlogEntry, HistoryShop, HistoryProduct,OrderShop,CartShop,UploadImage,Logs
    }

    /**
     * Entry cap for checkDeleteOverSize, which removes the oldest entry once the folder holds more
     * than this. It is 10 unless initVars raises it to 20 for HistoryShop or 25 for
     * HistoryProduct, and subfolders such as img count as entries.
     */
    int maximum = 10;
    BasicCall bc;
    /**
     * Prefix for OrderShop and CartShop file names; when it is null those modes write nothing.
     */
    String param;

    public SaveSerialToFile(Context context, SerialMode flag){
        initVars(context, flag, null,null);
    }

    public SaveSerialToFile(Context context, SerialMode flag, String param, BasicCall fn) {
        initVars(context, flag, param, fn);
    }

    private void initVars(Context context, SerialMode flag, String param, BasicCall fn) {
        this.bc = fn;
        this.param = param;
        dirPath = MikeUtils.getPaths(context, flag);
        this.c = context;
        this.mode = flag;
        if(flag == SerialMode.HistoryShop) {
            maximum = 20;
        } else if (flag == SerialMode.HistoryProduct) {
            maximum = 25;
        }
    }

    @Override
    protected Boolean doInBackground(Object... objs) {
        File f = new File(dirPath);
        // mkdir creates a single level, so the parent is made first.
        if(f.getParent() != null){
            File f2  = new File(f.getParent());
            if(!f2.isDirectory()){
                f2.mkdir();
            }
        }
        if(!f.isDirectory()){
            f.mkdir();
        }
        // With false, only BlogEntry mode empties the folder, so a new set of entries replaces the
        // last one; other modes keep their files.
        deletion(f,false);

        try {
            String serialPath = "";
            // HistoryShop keeps avatar PNGs in img and HistoryProduct keeps shop objects in shops,
            // both under dirPath.
            if (mode == SerialMode.HistoryShop) {
                serialPath = dirPath + "/img";
                checkMakeDir(serialPath);
            } else if (mode == SerialMode.HistoryProduct) {
                serialPath = dirPath + "/shops";
                checkMakeDir(serialPath);
            }
            for (int i = 0; i < objs.length; i++) {
                String filename = null;
                if (mode == SerialMode.BlogEntry) {
                    BlogEntry entry = (BlogEntry) objs[i];
                    // The name is pubDate reformatted from the blog_format pattern to
                    // blog_file_format, so two entries that map to the same name overwrite each
                    // other.
                    filename = MikeUtils.changeDateString(
                            entry.pubDate, c.getString(R.string.blog_format), c.getString(R.string.blog_file_format));
                } else if (mode == SerialMode.HistoryShop) {
                    // Trimming runs before the write, so with a HistoryShop cap of 20 a folder of
                    // 21 entries drops to 20 and returns to 21 with the new file.
                    checkDeleteOverSize(f);
                    ShopData data = (ShopData) objs[i];
                    filename = "s" + data.shopID;
                    Bitmap b = data.shopAvatar.bmap;
                    // The avatar goes to img/s<shopID> as a lossless PNG, for which the quality
                    // argument is ignored. The field is then cleared on the caller's ShopData, so
                    // the serialized object carries no bitmap.
                    FileOutputStream out = new FileOutputStream(serialPath + "/" + filename);
                    b.compress(Bitmap.CompressFormat.PNG, 0, out);
                    out.close();
                    data.shopAvatar = null;
                } else if(mode == SerialMode.HistoryProduct) {
                    ProductData2 data = (ProductData2) objs[i];
                    String productp = "p"+data.productId;
                    ShopData shopData = data.shopData;
                    if(shopData.shopID!=null){
                        data.shopId = shopData.shopID;
                    }
                    filename = productp +"_" + shopData.shopID;
                    // Shop bookkeeping runs only for a product not yet stored. The first product
                    // of shop 7 writes shops/s7_1, and a second one renames it to s7_2 and writes
                    // nothing. A product already stored keeps its counts, but its file is written
                    // again below.
                    if(!isProductSaved(filename,dirPath)){
                        checkDeleteOverSize(f);
                        //todo เชคร้านด้วย
                        String shopnum = getRightShopNumber("s"+shopData.shopID,serialPath);
                        if(shopnum != null){
                            writeToFile(shopData,serialPath+"/"+shopnum);
                        }

                    }

                } else if (mode == SerialMode.OrderShop) {
                    if(param != null) {
                        ShopData sd = (ShopData) objs[i];
                        filename = param + "_" + sd.shopID;
                    }
                }else if (mode == SerialMode.CartShop){
                    ShopData sd = (ShopData) objs[i];
                    if(param != null){
                        filename = param+"_"+sd.shopID;
                    }
                }
                // Null or empty names come from modes without a rule or from a missing param, and
                // nothing is written for them.
                if(filename != null && !filename.equals("")) {
                    writeToFile(objs[i], dirPath + "/" + filename);
                }
            }
        } catch (Exception e){
            // On any failure, deletion with true empties the folder again for BlogEntry and
            // removes the whole tree for HistoryShop; other modes keep the files already written
            // in this run.
            Log.e("mike","util save serial to file fail > do delete old file");
            deletion(f,true);
            e.printStackTrace();
        }
        // The result is null in every case, so completion is reported only through the callback.
        return null;
    }

    private void checkMakeDir(String path) {
        File f = new File(path);
        if(!f.isDirectory())
            f.mkdir();
    }
    /**
     * Exact-name scan. listFiles returns null when path is not a readable directory, so the folder
     * must exist.
     */
    private boolean isProductSaved(String checkName,String path) {
        File p = new File(path);
        File f[] = p.listFiles();
        for (int i=0;i<f.length;i++) {
            if (f[i].getName().equals(checkName)) {
                return true;
            }
        }
        return false;
    }

    /** Bumps the reference count of an already stored shop file; returns a new file name only if none exists. */
    private String getRightShopNumber(String matchN,String path) {
        File p = new File(path);
        File f[] = p.listFiles();
        for (int i=0;i<f.length;i++) {
            // The trailing underscore keeps s1 from matching s12_3. For s12_3 the count 3 becomes
            // 4 by renaming to s12_4, and null tells the caller that the shop object is already
            // stored; with no match the new name s12_1 is returned.
            if (f[i].getName().startsWith(matchN + "_")) {
                String [] splitN = f[i].getName().split("_");
                String rename = matchN + "_"+String.valueOf(Integer.valueOf(splitN[1]) + 1);
                f[i].renameTo(new File(path + "/" + rename));
                return null;
            }
        }
        return matchN+"_1";

    }

    /**
     * createNewFile leaves an existing file alone and FileOutputStream then truncates it, so the
     * file is replaced. The object graph must be Serializable; otherwise writeObject throws and
     * doInBackground's catch handles it.
     */
    private void writeToFile(Object writeme, String pathNfile) throws Exception {
        File fo = new File(pathNfile);
        fo.createNewFile();
        FileOutputStream fos = new FileOutputStream(fo);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(writeme);
        os.close();
        fos.close();
    }

    /**
     * Removes the single entry with the smallest lastModified; on ties the first one listed wins
     * because the comparison is strict. The name goes to deleteShop or deleteProduct by mode, so
     * it must follow that mode's naming.
     */
    private void checkDeleteOverSize(File f2) {
        if(f2.isDirectory()){
            if(f2.listFiles().length > maximum){
                File[] listFiles = f2.listFiles();
                long quicktime = -1;
                String quickfile = null;
                for(File f : listFiles) {
                    if(quicktime == -1) {
                        quicktime = f.lastModified();
                        quickfile = f.getName();
                    } else {
                        if(quicktime > f.lastModified()) {
                            quicktime = f.lastModified();
                            quickfile = f.getName();
                        }
                    }
                }

                if(quickfile != null) {
                    if(mode == SerialMode.HistoryShop) {
                        deleteShop(f2.getAbsolutePath(), quickfile);
                    } else if (mode == SerialMode.HistoryProduct) {
                        deleteProduct(f2.getAbsolutePath(), quickfile);
                    }
                }
            }
        }
    }


    /**
     * Builds the same names doInBackground uses: s<shopId> for shops, p<productId>_<shopId> for
     * products.
     */
    public static void removeFileHistory(Context c, SerialMode mode, String productId, String shopId) {
        String dirPath = MikeUtils.getPaths(c, mode);
        if (mode == SerialMode.HistoryShop) {
            deleteShop(dirPath, "s"+shopId);
        } else if (mode == SerialMode.HistoryProduct) {
            deleteProduct(dirPath, "p"+productId+"_"+shopId);
        }
    }

    /**
     * Takes the shop ID after the first underscore and lowers that shop's count in shops, deleting
     * the shop file at zero, then deletes the product file. For p5_7 with shops/s7_2 the file
     * becomes s7_1, and a later removal deletes it. Errors go to mikeHandleError and are not
     * thrown.
     */
    private static void deleteProduct(String dirPath, String productFileName) {
        try {

            String shopname = productFileName.split("_")[1];
            File pp = new File(dirPath+"/shops");
            File f2[] = pp.listFiles();
            for(int i =0;i<f2.length;i++) {
                if (f2[i].getName().startsWith("s" + shopname + "_")) {
                    String shopSplit[] = f2[i].getName().split("_");
                    int newNumber = Integer.valueOf(shopSplit[1]) - 1;
                    if(newNumber == 0) { // delete file if shop number = 0
                        f2[i].delete();
                    } else {
                        f2[i].renameTo(new File(dirPath + "/shops", shopSplit[0] + "_" + newNumber));
                    }
                    break;
                }
            }
            File filetoDel = new File(dirPath + "/" + productFileName);
            filetoDel.delete();


        } catch (Exception e) {
            MikeUtils.mikeHandleError(e,"save serial to file - remove over number product fail");
        }

    }

    private static void deleteShop(String dirPath, String filename) {
        File fileImg;
        File fileData;
        fileImg = new File(dirPath + "/" + "img/" + filename);
        fileData = new File(dirPath + "/" + filename);
        if(!fileImg.delete()) {
            Log.d("lnw","remove imgfile "+filename+" fail");
        }
        if(!fileData.delete()) {
            Log.d("lnw","remove data file "+filename+" fail");
        }
    }

    /**
     * BlogEntry empties the folder whatever the flag, though File.delete leaves non-empty
     * subfolders in place. HistoryShop deletes the whole tree only when forced, and other modes do
     * nothing.
     */
    private void deletion(File f2,boolean foredelete) {

        if(mode == SerialMode.BlogEntry) {
            if (f2.isDirectory()) {
                String[] children = f2.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(f2, children[i]).delete();
                    }
                }
            }
        }else if(mode == SerialMode.HistoryShop){
           if(foredelete){
               MikeUtils.DeleteRecursive(f2);
           }

        }
    }

    @Override
    protected void onPostExecute(Boolean sucess) {
        // Clearing these lets the finished task release the Context. The callback runs at most
        // once because it is nulled after the call.
        param = null;
        dirPath = null;
        c = null;
        if(bc != null){
            bc.CallBack();
            bc = null;
        }
        super.onPostExecute(sucess);
    }
}
