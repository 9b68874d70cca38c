/*
 * Holds one shop product parsed from the store's JSON and keeps a recently viewed list in two
 * forms. ReadFromJson fills the fields and works out the price bounds. saveProduct stores one
 * Sugar ORM row per product id, stamped with lastViewTime, and the no-argument
 * getProductFromHistory reads those rows back newest first, restores shopData and trims the list
 * to 30. The Context variant instead reads serialized ProductData files from a history folder on a
 * background task and reports each item, then the whole array, to a listener. writeToParcel and
 * CREATOR must keep the same field order.
 */
package lnw.lnwshoplib.datatype;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lnw.lnwshop.datatype.ProductData;
import lnw.lnwshop.datatype.ShopData;

import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product record stored with Sugar ORM for the recently viewed product list.
 */

public class ProductData2 extends SugarRecord<ProductData2> implements Serializable, Parcelable {
    /**
     * Starts as an empty ShopData; the constructors that take a shop replace it, and
     * getProductFromHistory fills it in when a loaded row has none.
     */
    public ShopData shopData = new ShopData();
    public String productId;
    /**
     * Shop id copied from the shop; saveProduct refuses to store a record where it is null or
     * empty, and history trimming groups rows by it.
     */
    public String shopId;
    public String productName;
    /**
     * Every price value from the JSON, in order; Sugar does not store it, so only productPriceFrom
     * and productPriceTo survive a database round trip.
     */
    @Ignore
    public String[] productPrice;
    /**
     * Low end of the price, or the only price; set from productPrice[0] or from the subproduct
     * minimum, and read by getProductPrice.
     */
    public String productPriceFrom = "";
    public String productPriceTo = "";
    public String productPrice_old;
    public String product_status;
    public String product_sell_status;
    public String product_category_id;
    /**
     * Values of the JSON "attr" object as strings; skipped by both Sugar and Java serialization,
     * and not parcelled.
     */
    @Ignore
    public transient HashMap<String, String> product_attr;
    public String product_description;
    public Boolean product_is_sell;
    public Boolean product_is_show_soldout;
    public String product_code;
    public String product_num;
    public String product_rating;
    public String product_total_review;
    public Boolean product_has_sub;
    public String product_weight;
    public String sellStatus;

    public Boolean is_preorder;
    /**
     * All thumbnail strings; only the first is kept in productThumbnails for storage.
     */
    @Ignore
    public String[] product_thumbnails;
    public String productThumbnails;

    @Ignore
    public String[] product_images;
    public String productImages;

    /**
     * Related products, each parsed by a recursive ReadFromJson call; neither stored nor
     * serialized.
     */
    @Ignore
    public transient ProductData2[] product_relates;
    /**
     * JSON arrays that Sugar does not store; writeToParcel sends them as strings, and CREATOR
     * parses them back.
     */
    @Ignore
    public transient JSONArray product_subproducts;
    @Ignore
    public transient JSONArray product_reviews;
    @Ignore
    public transient JSONArray product_discusses;
    private String product_subproducts_str;
    private String product_reviews_str;
    private String product_discusses_str;
    /**
     * Set at creation and again by each saveProduct; getProductFromHistory orders rows newest
     * first by it.
     */
    public Date lastViewTime = new Date();

    /**
     * Needs a non-null shop, because its shopID is read at once.
     */
    public ProductData2(String productId, ShopData shopInfo) {
        this.productId = productId;
        shopData = shopInfo;
        shopId = shopInfo.shopID;
    }

    /**
     * Needs a non-null shop; JSON errors from ReadFromJson reach the caller.
     */
    public ProductData2(JSONObject json, ShopData shopData) throws JSONException, UnsupportedEncodingException {
        ReadFromJson(json);
        this.shopData = shopData;
        shopId = shopData.shopID;
    }

    public ProductData2() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a change to one side must be
     * made to the other. The product id is read first and passed to the constructor with the
     * parcelled shop. Fields not in the parcel, such as product_attr, product_relates, is_preorder
     * and product_sell_status, come back as their defaults, and lastViewTime becomes the time of
     * unparcelling.
     */
    public static final Parcelable.Creator<ProductData2> CREATOR = new Parcelable.Creator<ProductData2>() {
        @Override
        public ProductData2 createFromParcel(Parcel in) {
            String id = in.readString();
            ProductData2 pd = new ProductData2(id, (ShopData) in.readParcelable(ShopData.class.getClassLoader()));
            pd.productId = id;
            pd.shopId = in.readString();
            pd.productName = in.readString();
            pd.product_status = in.readString();
            pd.product_category_id = in.readString();
            pd.product_num = in.readString();
            pd.productPrice = in.createStringArray();
            pd.productPriceFrom = in.readString();
            pd.productPriceTo = in.readString();
            pd.productPrice_old = in.readString();
            pd.product_description = in.readString();
            // A null Boolean was written as 0, so it comes back as false rather than null.
            pd.product_is_sell = in.readInt() == 1;
            pd.product_is_show_soldout = in.readInt() == 1;
            pd.product_thumbnails = in.createStringArray();
            pd.product_images = in.createStringArray();
            pd.product_has_sub = in.readInt() == 1;
            pd.product_code = in.readString();
            pd.product_weight = in.readString();
            pd.product_rating = in.readString();
            pd.product_total_review = in.readString();
            // A malformed string stops the arrays after it from being parsed; they stay null and
            // the record is still returned.
            try {
                String sub = in.readString();
                if (sub != null) {
                    pd.product_subproducts = new JSONArray(sub);
                }
                String rv = in.readString();
                if (rv != null)
                    pd.product_reviews = new JSONArray(rv);
                String dc = in.readString();
                if (dc != null)
                    pd.product_discusses = new JSONArray(dc);
            } catch (Exception e) {
                MikeUtils.mikeHandleError(e, "product data read string to json fail");
            }
            return pd;
        }

        @Override
        public ProductData2[] newArray(int size) {
            return new ProductData2[size];
        }
    };

    /**
     * Builds the display range from the stored bounds: From "100" with To "" gives "100", From
     * "100" with To "250" gives "100-250", and both empty give "". No currency formatting is
     * applied.
     */
    public String getProductPrice() {
        if ((productPriceFrom == null || productPriceFrom.equals("")) && (productPriceTo == null || productPriceTo.equals("")))
            return "";
        if (productPriceTo == null || productPriceTo.equals(""))
            return productPriceFrom;
        else
            return productPriceFrom + "-" + productPriceTo;
    }

    /**
     * Scans every subproduct "price" string for the lowest and highest values. It formats one
     * amount with the baht suffix when they match, or "min-max" otherwise, so "100" and "250"
     * format "100.0" and "250.0". An empty "subproducts" array leaves both bounds untouched and
     * yields "-". A price that is not numeric throws NumberFormatException.
     */
    public static String getPriceTextFromSubProduct(JSONObject objj) throws JSONException {
        JSONArray subProducts = objj.getJSONArray("subproducts");
        Float minPrice = Float.MAX_VALUE, maxPrice = Float.MIN_VALUE;
        for (int c = 0; c < subProducts.length(); c++) {
            Float price = Float.valueOf(subProducts.getJSONObject(c).getString("price"));
            if (price > maxPrice) maxPrice = price;
            if (price < minPrice) minPrice = price;
        }
        if (minPrice.floatValue() == Float.MAX_VALUE && maxPrice.floatValue() == Float.MIN_VALUE) {
            return "-";
        } else {
            if (minPrice.floatValue() == maxPrice.floatValue())
                return MikeUtils.getCurrencyString(maxPrice.toString()) + MikeUtils.bahtStr;
            else
                return MikeUtils.getCurrencyString(minPrice.toString()) + "-" + MikeUtils.getCurrencyString(maxPrice.toString()) + MikeUtils.bahtStr;
        }
    }

    /**
     * Turns a product JSON price into display text. The "price" key must exist, because get runs
     * before the null check and throws when the key is missing. A null price falls back to the
     * subproducts, or to "-" without them. A two-element array, or a string such as "100-250",
     * becomes a range with the baht suffix, and an empty string is shown as a zero price.
     */
    public static String convertProductPrice(JSONObject objj) throws JSONException {
        Object price = objj.get("price");
        if (objj.isNull("price")) {
            if (objj.has("subproducts"))
                return getPriceTextFromSubProduct(objj);
            else
                return "-";
        } else {
            if (price instanceof JSONArray) {
                JSONArray arrayPrice = (JSONArray) price;
                return MikeUtils.getCurrencyString(arrayPrice.getString(0)) + "-" + MikeUtils.getCurrencyString(arrayPrice.getString(1)) + MikeUtils.bahtStr;
            } else {
                if (price.toString().contains("-")) {
                    String[] setPrices = price.toString().split("-");
                    return MikeUtils.getCurrencyString(setPrices[0]) + "-" + MikeUtils.getCurrencyString(setPrices[1]) + MikeUtils.bahtStr;
                } else {
                    if (price.toString().equals(""))
                        return MikeUtils.getCurrencyString("0") + MikeUtils.bahtStr;
                    return MikeUtils.getCurrencyString(price.toString()) + MikeUtils.bahtStr;
                }
            }
        }
    }

    /**
     * Copies the keys that are present and non-null onto this record; absent keys leave earlier
     * values in place, so a second call merges. Only "id" is required, and it throws when missing.
     * product_has_sub is set true by a non-empty "subproducts" and is then overwritten whenever a
     * "has_sub" key is present.
     */
    public void ReadFromJson(JSONObject objProduct) throws JSONException, UnsupportedEncodingException {
        productId = objProduct.getString("id");
        if (!objProduct.isNull("name"))
            productName = objProduct.getString("name");
        // An array price keeps every element, and a scalar becomes one element. From and To are
        // taken from the first two, so [100, 250] gives From "100" and To "250".
        if (!objProduct.isNull("price")) {
            Object price = objProduct.get("price");
            if (price instanceof JSONArray) {
                JSONArray arrayPrice = (JSONArray) price;
                productPrice = new String[arrayPrice.length()];
                for (int p = 0; p < productPrice.length; p++) {
                    productPrice[p] = "" + arrayPrice.get(p);
                }
            } else {
                productPrice = new String[]{price.toString()};
            }
            if (productPrice.length > 0)
                productPriceFrom = productPrice[0];
            if (productPrice.length > 1)
                productPriceTo = productPrice[1];
        }
        if (!objProduct.isNull("price_old")) {
            productPrice_old = objProduct.getString("price_old");
        }
        if (!objProduct.isNull("description"))
            product_description = objProduct.getString("description");
        if (!objProduct.isNull("rating")) {
            product_rating = objProduct.getString("rating");
        }
        if (!objProduct.isNull("total_review")) {
            product_total_review = objProduct.getString("total_review");
        }
        if (!objProduct.isNull("status")) {
            product_status = objProduct.getString("status");
        }
        if (!objProduct.isNull("sell_status")) {
            product_sell_status = objProduct.getString("sell_status");
        }
        if (!objProduct.isNull("reviews")) {
            product_reviews = objProduct.getJSONArray("reviews");
        }
        if (!objProduct.isNull("discusses")) {
            product_discusses = objProduct.getJSONArray("discusses");
        }
        // Each related entry becomes a full ProductData2 through a recursive call, so nested
        // "relateds" are followed as deep as the JSON goes.
        if (!objProduct.isNull("relateds")) {
            JSONArray rd = objProduct.getJSONArray("relateds");
            product_relates = new ProductData2[rd.length()];
            for (int b = 0; b < product_relates.length; b++) {
                JSONObject itm = rd.getJSONObject(b);
                product_relates[b] = new ProductData2(itm.getString("id"), shopData);
                product_relates[b].ReadFromJson(itm);
            }
        }
        if (!objProduct.isNull("code")) {
            product_code = objProduct.getString("code");
        }
        if (!objProduct.isNull("weight")) {
            product_weight = objProduct.getString("weight");
        }
        // Only an object value is read, and other types are ignored. Entries are added to any
        // existing map, and a repeated key replaces the old value.
        if (!objProduct.isNull("attr") && objProduct.get("attr") instanceof JSONObject) {
            JSONObject attr = objProduct.getJSONObject("attr");
            Iterator<String> keyit = attr.keys();
            if (product_attr == null)
                product_attr = new HashMap<>();
            while (keyit.hasNext()) {
                String key = keyit.next();
                product_attr.put(key, attr.get(key).toString());
            }
        }
        if (!MikeUtils.checkJsonArrayEmpty(objProduct, "subproducts")) {
            product_subproducts = objProduct.getJSONArray("subproducts");
            product_has_sub = true;
        }
        // Only the first thumbnail and the first image are copied into the stored string fields.
        if (!objProduct.isNull("thumbnails")) {
            JSONArray th = objProduct.getJSONArray("thumbnails");
            product_thumbnails = new String[th.length()];
            for (int i = 0; i < product_thumbnails.length; i++) {
                product_thumbnails[i] = th.getString(i);
            }
            if (product_thumbnails.length > 0)
                productThumbnails = product_thumbnails[0];
        }
        if (!objProduct.isNull("images")) {
            JSONArray th = objProduct.getJSONArray("images");
            product_images = new String[th.length()];
            for (int i = 0; i < product_images.length; i++) {
                product_images[i] = th.getString(i);
            }
            if (product_images.length > 0)
                productImages = product_images[0];
        }
        if (!objProduct.isNull("has_sub")) {
            if (objProduct.getString("has_sub").equals("1")) {
                product_has_sub = true;
            } else {
                product_has_sub = false;
            }
        }
        if (!objProduct.isNull("is_preorder")) {
            is_preorder = objProduct.getBoolean("is_preorder");
        }
        // Works out the price bounds from the subproducts only when no "price" was read. A
        // subproduct without a price counts as 0. Prices 100 and 250 give From "100.0" and To
        // "250.0"; a single 100 gives only From "100.0" and leaves To unchanged.
        if (!objProduct.isNull("subproducts")) {
            JSONArray subArray = objProduct.getJSONArray("subproducts");
            float max = -1, min = Integer.MAX_VALUE;
            for (int s = 0; s < subArray.length(); s++) {
                JSONObject subobj = subArray.getJSONObject(s);
                if (!subobj.isNull("price")) {
                    float thisPrice = Float.valueOf(subobj.getString("price"));
                    if (thisPrice > max) max = thisPrice;
                    if (thisPrice < min) min = thisPrice;
                } else {
                    if (0 > max) max = 0;
                    if (0 < min) min = 0;
                }
            }
            if (productPrice == null) {
                if (min == max)
                    productPriceFrom = "" + max;
                else {
                    productPriceFrom = "" + min;
                    productPriceTo = "" + max;
                }
            }
        }
    }

    public void writeObject(ObjectOutputStream outstream) throws IOException {
        outstream.writeObject(this);
    }

    public void readObject(ObjectInputStream instream) throws ClassNotFoundException, IOException {
        instream.defaultReadObject();
    }

    /**
     * Stores this record as the latest view of its product and removes older rows with the same
     * product id, so each product appears once in the history.
     */
    public void saveProduct() {
        if (shopId == null || shopId.equals("")) {
            Log.e("error", "Error : product " + productName + " is missing shop id");
            return;
        }
        try {
            // The query runs before the save, and the row of this record itself is skipped, so the
            // row saved here is not among those deleted.
            List<ProductData2> productData2List = ProductData2.find(ProductData2.class, "product_id = ?", productId);
            this.lastViewTime = new Date();
            this.save();
            for (int i = 0; i < productData2List.size(); i++) {
                if (!productData2List.get(i).getId().equals(getId()))
                    productData2List.get(i).delete();
            }
        } catch (SQLiteException e) {
            // If any step above throws SQLiteException, the record is saved again with a fresh
            // time and duplicates are left in place.
            this.lastViewTime = new Date();
            this.save();
        }
    }

    /**
     * Removes every stored row for this product id, this record's own row included; does nothing
     * when the id is null.
     */
    public void deleteProduct() {
        if (productId != null) {
            List<ProductData2> productData2List = ProductData2.find(ProductData2.class, "product_id = ?",productId);
            for (int i = 0; i < productData2List.size(); i++)
                productData2List.get(i).delete();
        }
    }

    /**
     * Loads every stored record, fills in its shop, orders the list newest first and keeps at most
     * 30. Returns null when the read fails with an SQLite error about an alter table statement;
     * other SQLite errors are rethrown.
     */
    public static List<ProductData2> getProductFromHistory() {
        List<ProductData2> history = null;
        try {
            history = ProductData2.listAll(ProductData2.class);
        } catch (SQLiteException e) {
            if (e.getMessage().contains("while compiling: alter table"))
                return null;
            else
                throw e;
        }
        if (history == null) {
            return null;
        } else {
            for (int i = 0; i < history.size(); i++) {// fill in missing shop data
                if (history.get(i).shopData == null)
                    if (history.get(i).shopId != null) {
                        // The shop is looked up by shop id; with no match, or no shop id, an empty
                        // ShopData is used, so every returned record has a shop.
                        List<ShopData> listShop = ShopData.find(ShopData.class, "shop_id = ?", history.get(i).shopId);
                        if (listShop.size() > 0) {
                            history.get(i).shopData = listShop.get(0);
                        } else {
                            history.get(i).shopData = new ShopData();
                        }
                    } else {
                        history.get(i).shopData = new ShopData();
                    }
            }
            Collections.sort(history, new Comparator<ProductData2>() {
                public int compare(ProductData2 o1, ProductData2 o2) {
                    // Returns 1 when o1 is older, which places older records later, so index 0 is
                    // the most recent view.
                    return (o1.lastViewTime.before(o2.lastViewTime)) ? 1 : -1;
                }
            });
            // Records past the 30th are deleted from the end backwards, so removing an index does
            // not shift the ones still to visit. When a record is the only one stored for its
            // shop, the shop row is deleted too if its historySaveDate time is 0.
            if (history.size() > 30) {
                for (int i = history.size() - 1; i >= 30; i--) {
                    List<ProductData2> productInShop = ProductData2.find(ProductData2.class, "shop_id = ?", history.get(i).shopId);
                    if (productInShop.size() == 1) {
                        List<ShopData> listShop = ShopData.find(ShopData.class, "shop_id = ?", history.get(i).shopId);
                        if (listShop.size()  > 0) {
                            if (listShop.get(0).historySaveDate.getTime() == 0)
                                listShop.get(0).delete();
                        }
                    }
                    history.get(i).delete();
                    history.remove(i);
                }
            }
            return history;
        }
    }

    /**
     * Receives results from ReadProductHistory: once per file with its progress, then once with
     * the full array and a negative count.
     */
    public interface onReadProductHistoryCompleted {
        void onReadProductHistoryDone(ProductData[] result, int now, int all);
    }

    /**
     * Reads the older file-based history. Returns false if the folder is missing or has at most
     * one entry, because the reader expects one entry to be the shops folder. Otherwise the entry
     * names are sorted newest-modified first, a ReadProductHistory task starts, and true returns
     * at once; results arrive through the listener.
     */
    public static Boolean getProductFromHistory(Context context, onReadProductHistoryCompleted listener) {
        String path = MikeUtils.getPaths(context, SaveSerialToFile.SerialMode.HistoryProduct);
        File dir = new File(path);
        if (dir.exists()) {
            // get products
            File[] fp = dir.listFiles();
            if (fp.length <= 1) {
                return false;
            } else {
                Arrays.sort(fp, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                    }
                });
                String fileSrts[] = new String[fp.length];
                for (int i = 0; i < fileSrts.length; i++) {
                    fileSrts[i] = fp[i].getName();
                }

                ReadProductHistory task = new ReadProductHistory(path, listener);
                task.execute(fileSrts);
            }
            return true;
        } else return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Null Booleans are written as 0, and JSON arrays as their string form or null, in the
        // order CREATOR reads them.
        parcel.writeString(productId);
        parcel.writeParcelable(shopData, flags);
        parcel.writeString(shopId);
        parcel.writeString(productName);
        parcel.writeString(product_status);
        parcel.writeString(product_category_id);
        parcel.writeString(product_num);
        parcel.writeStringArray(productPrice);
        parcel.writeString(productPriceFrom);
        parcel.writeString(productPriceTo);
        parcel.writeString(productPrice_old);
        parcel.writeString(product_description);
        if (product_is_sell == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(product_is_sell ? 1 : 0);
        }
        if (product_is_show_soldout == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(product_is_show_soldout ? 1 : 0);
        }
        parcel.writeStringArray(product_thumbnails);
        parcel.writeStringArray(product_images);
        if (product_has_sub == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(product_has_sub ? 1 : 0);
        }
        parcel.writeString(product_code);
        parcel.writeString(product_weight);
        parcel.writeString(product_rating);
        parcel.writeString(product_total_review);
        if (product_subproducts != null)
            parcel.writeString(product_subproducts.toString());
        else
            parcel.writeString(null);
        if (product_reviews != null)
            parcel.writeString(product_reviews.toString());
        else
            parcel.writeString(null);
        if (product_discusses != null)
            parcel.writeString(product_discusses.toString());
        else
            parcel.writeString(null);

    }

    /**
     * Deserializes ProductData files off the main thread. Each file read fills the next result
     * slot and is also queued in tmp, and the progress call after it hands that item to the
     * listener, so the queue and onProgressUpdate advance together.
     */
    private static class ReadProductHistory extends AsyncTask<String, Integer, ProductData[]> {
        String fileDir;
        ArrayList<ProductData> tmp;
        onReadProductHistoryCompleted listener;
        /**
         * Index of the next tmp entry that onProgressUpdate passes to the listener.
         */
        int resultLastPop = 0;
        /**
         * Total entry count, shops folder included, reported to the listener.
         */
        int mylength;

        public ReadProductHistory(String fileDir, onReadProductHistoryCompleted listener) {
            this.fileDir = fileDir;
            this.listener = listener;
        }

        @Override
        protected ProductData[] doInBackground(String... strings) {
            ProductData[] productData = new ProductData[strings.length - 1];
            FileInputStream fin;
            ObjectInputStream ois;
            int i = 0;
            int index = 0;
            try {
                for (i = 0; i < strings.length; i++) {
                    mylength = strings.length;
                    if (strings[i].equals("shops")) {
                        // the shops folder takes no result slot
                        continue;
                    }
                    fin = new FileInputStream(fileDir + "/" + strings[i]);
                    try {
                        ois = new ObjectInputStream(fin);
                        productData[index] = (ProductData) ois.readObject();
                        // The shop is found by matching the product's shopID against file names in
                        // the shops folder; with no match the product keeps the shopData it was
                        // serialized with.
                        File shopDir = new File(fileDir + "/shops");
                        File[] sp = shopDir.listFiles();
                        for (int s = 0; s < sp.length; s++) {
                            // Shop files are named "s<shopId>_<count>", so "s1_" does not match "s12_3".
                            if (sp[s].getName().startsWith("s" + productData[index].shopID + "_")) {
                                FileInputStream sfin = new FileInputStream(fileDir + "/shops/" + sp[s].getName());
                                ObjectInputStream sois = new ObjectInputStream(sfin);
                                productData[index].shopData = (ShopData) sois.readObject();
                                sois.close();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A failed read is logged, and a truncated or incompatible file is
                        // deleted; the slot may stay null but is still queued and reported.
                        Log.e("mike", "read file from " + fileDir + "/" + strings[i] + "fail");
                        MikeUtils.mikeHandleError(e);
                        if (e instanceof EOFException || e instanceof InvalidClassException)
                            new File(fileDir + "/" + strings[i]).delete();

                    }
                    fin.close();
                    if (tmp == null) tmp = new ArrayList<>();
                    tmp.add(productData[index]);
                    // Percent of product files done: with three products, the first gives (1 /
                    // 3.0) * 100, truncated to 33.
                    publishProgress((int) (((index + 1) / (strings.length - 1.0f)) * 100));
                    index++;
                }
            } catch (Exception e) {
                // Failures outside the per-file handler, such as opening a file, end the loop. If
                // the cause mentions serialVersionUID, every listed entry and the shops folder are
                // deleted; otherwise only the file at the current index is.
                Log.e("mike", "convert file to object fail");
                MikeUtils.mikeHandleError(e);
                if (e.getCause() != null) {
                    if (e.getCause().toString().contains("serialVersionUID")) {
                        for (int s = 0; s < strings.length; s++) {
                            File fline = new File(fileDir + "/" + strings[s]);
                            if (fline.isDirectory()) {
                                MikeUtils.removeFilesInDirectory(fileDir + "/" + strings[s]);
                            }
                            fline.delete();
                        }
                        File shpDir = new File(fileDir + "/shops");
                        MikeUtils.DeleteRecursive(shpDir);
                    } else {
                        File fline = new File(fileDir + "/" + strings[i]);
                        fline.delete();
                    }
                }
            }
            return productData;
        }

        private void deleteProduct(File pdPath, String productName) {
        }

        // lowers the count in the shop file name, or deletes the file at the last product
        private void reduceShop(String sID, String dir) {
            File fd = new File(dir);
            File[] fp = fd.listFiles();
            for (int i = 0; i < fp.length; i++) {
                if (fp[i].getName().startsWith("s" + sID + "_")) {
                    // For shop id 12, "s12_3" is renamed to "s12_2" and "s12_1" is deleted; only
                    // the first matching file is changed.
                    int count = Integer.valueOf(fp[i].getName().split("_")[1]);
                    if (count > 1) {
                        fp[i].renameTo(new File(dir + "/s" + sID + "_" + (count - 1)));
                    } else {
                        fp[i].delete();
                    }
                    return;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each progress call passes the next queued product with the percent and the total
            // entry count.
            listener.onReadProductHistoryDone(new ProductData[]{tmp.get(resultLastPop++)}, values[0], mylength);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ProductData[] result) {
            super.onPostExecute(result);

            // The final call passes the whole array with now set to minus its length, which tells
            // it apart from progress calls; tmp is then released.
            listener.onReadProductHistoryDone(result, result.length * -1, result.length);
            tmp = null;
        }
    }

}
