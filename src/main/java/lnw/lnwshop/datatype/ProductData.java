package lnw.lnwshop.datatype;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * Product data type เป็น data type สำหรับ single product ข้อมูลของแต่ละ product ซึ่งเป็นผลจากการ request ไปยัง core 
  * 
  * ข้อมูลจาก core เป็นข้อมูลแบบ json ทำให้ ProductData type สามารถอ่านค่าไปนำใช้งานต่อได้ (ค่า subproducts, reviews, discusses
  * ยังคงเก็บเป็น json)
  * 
  * มี method เกี่ยวกับ serialize และ parcelize
  *
  */
public class ProductData implements Serializable, Parcelable {
	public String productID;
	public transient ShopData shopData; // shopdata รอใน product data ก่อน (ไม่ต้อง serialize)
	public String shopID, // shop id ที่ product นั้นสังกัดอยู่
		productName,
		product_status,
		product_category_id,
		productPrice_old,
		product_description,
		product_rating,
		product_total_review,
		product_num,
		product_sell_status,
		product_code,
		product_weight;
	
	/**
	 * productPrice: เก็บราคา product เป็น string 
	 */
	public String[] productPrice;
	
	public String[] product_thumbnails, product_images;
	public Boolean product_is_sell, product_has_sub, product_is_show_soldout;
	
	/**
	 * product_attr: เก็บค่า attr ของ product 
	 */
	public transient HashMap<String, String> product_attr;
	
	/**
	 * product_subproducts: เก็บค่า sub product (product item) ของสินค้าที่มีชุดอื่น เช่น เสื้อผ้า มีหลายสี หลายไซซ์
	 * ค่าที่ได้ เป็น Json Array (a [ ] ) ยังไม่ convert ให้เป็น ProductData[]
	 */
	public transient JSONArray product_subproducts;
	
	/**
	 * ค่า product_relates: เก็บ data ของ product ที่อ่านได้จาก relateds
	 */
	public transient ProductData[] product_relates;
	
	/**
	 * product_reviews: เก็ยค่า product รีวิว (JSONArray)
	 */
	public transient JSONArray product_reviews;
	
	/**
	 * product_discusses: เก็บค่า product discusses 
	 */
	public transient JSONArray product_discusses;
	
	private String product_subproducts_str;
	private String product_discusses_str, product_reviews_str;
	
	
	/**
	 * ProductData: constructor ของ ProductData type 
	 * @param productID: product id ของ product ที่ต้องการ
	 * @param shopData: shop data ของ product ที่ต้องการ
	 */
	public ProductData(String productID, ShopData shopData){
		this.productID = productID;
		this.shopData = shopData; // shopdata รอใน product data ก่อน (ไม่ต้อง serialize)
	}
	/**
	 * ProductData: ProductData type constructor
	 * @param jobj: product data json
	 * @param shopData: shop data ของร้านที่ product ดังกล่าวอยู่
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	public ProductData(JSONObject jobj, ShopData shopData) throws JSONException, UnsupportedEncodingException{
		this.ReadFromJson(jobj);
		this.shopData = shopData; // shopdata รอใน product data ก่อน (ไม่ต้อง serialize)
	}
	
	public String getProductPrice(){
		if (productPrice == null){
			return "";
		}
		else {
			if (productPrice.length == 1){
				return productPrice[0];
			}
			else {
				return productPrice[0]+"-"+productPrice[1];
			}
		}
	}
	
	/**
	 * convertProductPrice: เป็น method สำหรับอ่านค่าจาก product price (json data) ของ product (ข้อมูลจาก core) 
	 * @param jobj: product data json
	 * @return String: ข้อมูล price product เป็น string
	 * @throws JSONException: exception that can be thrown by any method of JSONObject, JSONArray if json strcuture not as expected
	 */
	public static String convertProductPrice(JSONObject jobj) throws JSONException{
		Object objPrice = jobj.get("price");
		if (objPrice instanceof JSONArray){
			JSONArray prArr = (JSONArray)objPrice;
			return MikeUtils.getCurrencyString(prArr.getString(0))+"-"+MikeUtils.getCurrencyString(prArr.getString(1))+MikeUtils.bahtStr;
		}
		else {
			if (objPrice.toString().contains("-")){
				String[] arrProduct = objPrice.toString().split("-");
				return MikeUtils.getCurrencyString(arrProduct[0])+"-"+MikeUtils.getCurrencyString(arrProduct[1])+MikeUtils.bahtStr;
			}
			else {
				if (objPrice.toString().equals("")){
					return MikeUtils.getCurrencyString("0")+MikeUtils.bahtStr;
				}
				else {
					return MikeUtils.getCurrencyString(objPrice.toString())+MikeUtils.bahtStr;
				}
			}
		}
	}
	
	/**
	 * ReadFromJson: method สำหรับอ่านค่าจาก jobj data และผูกกับ ProductData type
	 * @param jobj: json object
	 * @throws JSONException: exception that can be thrown by any method of JSONObject, JSONArray if json strcuture not as expected
	 * @throws UnsupportedEncodingException
	 */
	public void ReadFromJson(JSONObject jobj) throws JSONException, UnsupportedEncodingException{
		productID = jobj.getString("id");
		productName = jobj.getString("name");
		
		if (!jobj.isNull("price")){
			Object objPrice = jobj.get("price");
			if (objPrice instanceof JSONArray){
				JSONArray prArr = (JSONArray)objPrice;
				productPrice = new String[prArr.length()];
				for (int i=0;i<productPrice.length;i++){
					productPrice[i] = (String)prArr.get(i);
				}
			}
			else {
				productPrice = new String[]{objPrice.toString()};
			}
				
		}
		
		if (!jobj.isNull("price_old")){
			productPrice_old = jobj.getString("price_old");
		}
		
		if (!jobj.isNull("description")){
			product_description = jobj.getString("description");
		}
		if (!jobj.isNull("rating")){
			product_rating = jobj.getString("rating");
		}
		if (!jobj.isNull("total_review")){
			product_total_review = jobj.getString("total_review");
		}
		if (!jobj.isNull("status")){
			product_status = jobj.getString("status");
		}
		if (!jobj.isNull("sell_status")){
			product_sell_status = jobj.getString("sell_status");
		}
		if (!jobj.isNull("reviews")){
			product_reviews = jobj.getJSONArray("reviews");
		}
		if (!jobj.isNull("discusses")){
			product_discusses = jobj.getJSONArray("discusses");
		}
		
		if (!jobj.isNull("relateds")){
			JSONArray jarr_relates = jobj.getJSONArray("relateds");
			product_relates = new ProductData[jarr_relates.length()];
			for (int i=0;i<product_relates.length;i++){
				JSONObject jobjRelate = jarr_relates.getJSONObject(i);
				product_relates[i] = new ProductData(jobjRelate.getString("id"), shopData);
				product_relates[i].ReadFromJson(jobjRelate);
			}
		}
		if (!jobj.isNull("code")){
			product_code = jobj.getString("code");
		}
		if (!jobj.isNull("weight")){
			product_weight = jobj.getString("weight");
		}
		if (!jobj.isNull("attr")){
			if (jobj.get("attr") instanceof JSONObject){
				JSONObject jsObj = jobj.getJSONObject("attr");
				@SuppressWarnings("unchecked")
				Iterator<String> iter = (Iterator<String>) jsObj.keys();
					if (product_attr == null){
						product_attr = new HashMap<String, String>();
					}
					while(iter.hasNext()){
						String key = iter.next();
						product_attr.put(key, jsObj.get(key).toString());
					}
			}
			
		}
		
		
		if (!MikeUtils.checkJsonArrayEmpty(jobj, "subproducts")){
			product_subproducts = jobj.getJSONArray("subproducts");
			product_has_sub = true;
		}
		
		if (!jobj.isNull("thumbnails")){
			JSONArray jobj_thump = jobj.getJSONArray("thumbnails");
			product_thumbnails = new String[jobj_thump.length()];
			for (int i=0;i<product_thumbnails.length;i++){
				product_thumbnails[i] = jobj_thump.getString(i);
			}
		}
		if (!jobj.isNull("images")){
			JSONArray jobj_thump = jobj.getJSONArray("images");
	
			product_images = new String[jobj_thump.length()];
			for (int i=0;i<product_images.length;i++){
				product_images[i] = jobj_thump.getString(i);
			}
		}
		if (!jobj.isNull("has_sub")){
			if (jobj.getString("has_sub").equals("1")){
				this.product_has_sub = true;
			}
			else {
				this.product_has_sub = false;
			}
		}
	}
	
	/**
	 * writeObject: write this object to the given stream
	 * @param out: object output stream
	 * @throws IOException
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(this);
	}

	/**
	 * readObject: read default fields from the given stream
	 * @param in ObjectInputStream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}
	
	/**
	 * getProductFromHistory: static method สำหรับ get product data ที่บันทึกไฟล์เอาไว้ * 
	 * @param context: application context
	 * @param listener: listener for ใน callback ไว้คอยฟัง event 
	 * @return Boolean
	 */
	public static Boolean getProductFromHistory(Context context, onReadProductHistoryCompleted listener){
		String productPath = MikeUtils.getPaths(context, SaveSerialToFile.SerialMode.HistoryProduct);
		File productHisFile = new File(productPath);
		if (productHisFile.exists()){
			String[] fileNames = null; 
			File[] fileLists = productHisFile.listFiles(); // product data that store locally
			if (fileLists.length <= 1){
				return false;
			}
			// newest file first
			Arrays.sort(fileLists, new Comparator<File>(){
			    public int compare(File f1, File f2)
			    {
			        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			    } }
			);

			fileNames = new String[fileLists.length]; // read all files in product folder (get file name from stored folder)
			for (int i=0;i<fileLists.length;i++){
				fileNames[i] = fileLists[i].getName();
			}
			
			ReadProductHistory readProductHistory = new ReadProductHistory(productPath, listener);
			readProductHistory.execute(fileNames);
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * onReadProductHistoryCompleted: interface สำหรับการรอ callback ของ product data ว่า read tem file เสร็จหรือไม่ *
	 */
	public interface onReadProductHistoryCompleted {
		/**
		 * onReadProductHistoryDone: callback method ของ onReadProductHistoryCompleted
		 * @param productdata: product data reference
		 * @param product_no: progress (percent) หรือค่าติดลบของจำนวน product เมื่ออ่านเสร็จ
		 * @param product_total: ยอด value product total
		 */
		void onReadProductHistoryDone(ProductData[] productdata, int product_no, int product_total);
		}

	/**
	 * ReadProductHistory: AsyncTask สำหรับอ่าน product file ที่บันทึกไว้ใน local folder
	 *
	 */
	private static class ReadProductHistory extends AsyncTask<String, Integer, ProductData[]>{
			String fileDir;
			onReadProductHistoryCompleted listener;
			int resultLastPop = 0, mylength;
			ArrayList<ProductData> tmp;
			
			public ReadProductHistory(String fileDir, onReadProductHistoryCompleted listener){
				this.fileDir = fileDir;
				this.listener= listener;
			}
			
			@Override
			protected ProductData[] doInBackground(String... params) {
				FileInputStream fileIns = null;
				ObjectInputStream objIns = null;
				ProductData[] fileData = new ProductData[params.length-1]; // keep each product data

				int index=0;
				int i=0;
				try {
				for (i=0;i<params.length;i++){
					mylength = params.length;
					if (params[i].equals("shops")){
						index--;
					}
					else {
						fileIns= new FileInputStream(fileDir+"/"+params[i]);
						try {
							objIns = new ObjectInputStream(fileIns);
							fileData[index] = (ProductData) objIns.readObject(); // read product data file
						
							// combine product history data with shop file 
							File[] listshopfiles1 = new File(fileDir+"/shops").listFiles(); // find shop data file to get shop object (in folder "shops")
							for (int j=0;j<listshopfiles1.length;j++){
								if (listshopfiles1[j].getName().startsWith("s"+fileData[index].shopID+"_")){
									FileInputStream fileshopInsNext = new FileInputStream(fileDir+"/shops/"+listshopfiles1[j].getName()); // read shop file again
									ObjectInputStream objshopInsNext = new ObjectInputStream(fileshopInsNext);
									fileData[index].shopData  = (ShopData) objshopInsNext.readObject(); // shopdata รอใน product data ก่อน (ไม่ต้อง serialize)
									objshopInsNext.close();
									break;
								}
							} 
						}
						catch(Exception e){
							Log.e("shoplog", "read file from "+fileDir+"/"+params[i]+"fail");
							MikeUtils.mikeHandleError(e);
							if (e instanceof EOFException || e instanceof InvalidClassException){
								File brky = new File(fileDir+"/"+params[i]);
								brky.delete();
							}
						}
						fileIns.close(); // close the file after read, also when its stream header was bad
						
						if (tmp == null){
							tmp = new ArrayList<ProductData>();
						}
						
						tmp.add(fileData[index]);
						
						publishProgress((int)(((index+1)/(float)(params.length-1))*100)); // update progress
					}
	
					index++; // increase location index
				}
			}
			catch (Exception ex){
				Log.e("shoplog", "convert file to object fail");
				MikeUtils.mikeHandleError(ex);
				if (ex.getCause() != null){
					if (ex.getCause().toString().contains("serialVersionUID")){
						// class version changed, delete all stored files
						File brkdir;
						for (int j=0;j<params.length;j++){
							brkdir = new File(fileDir+"/"+params[j]);
							if (brkdir.isDirectory()){
								MikeUtils.removeFilesInDirectory(fileDir+"/"+params[j]);
							}
							brkdir.delete();
						}
						
						MikeUtils.DeleteRecursive(new File(fileDir+"/shops"));
					}
					else {
						// delete broken file
						File brkfilename = new File(fileDir+"/"+params[i]);
						brkfilename.delete();
					}
				}
			}
			
			
			return fileData;
			}
			
			private void reduceShop(String sID, String storeLocation){
				File[] fileLists2 = new File(storeLocation).listFiles(); // arrange shop data file lists in array
				for (int j=0;j<fileLists2.length;j++){
					if (fileLists2[j].getName().startsWith("s"+sID+"_")){
						int shopFileRef = Integer.valueOf(fileLists2[j].getName().split("_")[1]);
						if (shopFileRef > 1){
							// decrease the reference count kept in the file name
							fileLists2[j].renameTo(new File(storeLocation+"/s"+sID+"_"+(shopFileRef-1)));
						}
						else {
							fileLists2[j].delete();
						}
						return;
					}
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress){
				listener.onReadProductHistoryDone(new ProductData[]{tmp.get(resultLastPop++)}, progress[0],mylength);
				super.onProgressUpdate(progress);
			}
			
			@Override
			protected void onPostExecute(ProductData[] result){
				super.onPostExecute(result);
				listener.onReadProductHistoryDone(result, -1*result.length, result.length);
				tmp = null;
			}
			
			private void deleteProduct(File shopPathFile, String productName){
			}
			
		}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productID);
		dest.writeParcelable(shopData, flags);
		dest.writeString(shopID);
		dest.writeString(productName);
		dest.writeString(product_status);
		dest.writeString(product_category_id);
		dest.writeString(product_num);
		
		dest.writeStringArray(productPrice);
		dest.writeString(productPrice_old);
		dest.writeString(product_description);
		
		if (product_is_sell == null){
			dest.writeInt(0);
		}
		else {
			dest.writeInt((product_is_sell)?1:0);
		}
		if (product_is_show_soldout == null){
			dest.writeInt(0);
		}
		else {
			dest.writeInt((product_is_show_soldout)?1:0);
		}
		dest.writeStringArray(product_thumbnails);
		dest.writeStringArray(product_images);
		
		if (product_has_sub == null){
			dest.writeInt(0);
		}
		else {
			dest.writeInt((product_has_sub)?1:0);
		}
		
		dest.writeString(product_code);
		dest.writeString(product_weight);
		
		dest.writeString(product_rating);
		dest.writeString(product_total_review);
		
		if (product_subproducts != null){
			dest.writeString(product_subproducts.toString());
		}
		else {
			dest.writeString(null);
		}
		if (product_discusses != null){
			dest.writeString(product_discusses.toString());
		}
		else {
			dest.writeString(null);
		}
		if (product_reviews != null){
			dest.writeString(product_reviews.toString());
		}
		else {
			dest.writeString(null);
		}
	}
	
	 public static final Parcelable.Creator<ProductData> CREATOR = new Parcelable.Creator<ProductData>() {
		
		@Override
		public ProductData createFromParcel(Parcel source) {
			// subproducts, discusses, reviews ถูกเขียนเป็น string แล้วแปลงกลับเป็น json array ตรงนี้
			String jProductID = source.readString();
			ProductData prData = new ProductData(jProductID, (ShopData)source.readParcelable(ShopData.class.getClassLoader()));
			
			prData.productID = jProductID;
			prData.shopID = source.readString();
			prData.productName = source.readString();
			prData.product_status = source.readString();
			prData.product_category_id = source.readString();
			prData.product_num = source.readString();
			
			prData.productPrice = source.createStringArray();
			prData.productPrice_old = source.readString();
			prData.product_description = source.readString();
			
			prData.product_is_sell = (source.readInt() == 1)?true:false;
			prData.product_is_show_soldout = (source.readInt() == 1)?true:false;
			
			prData.product_thumbnails = source.createStringArray();
			prData.product_images = source.createStringArray();
			
			prData.product_has_sub = (source.readInt() == 1)?true:false;
			
			prData.product_code = source.readString();
			prData.product_weight = source.readString();
			
			prData.product_rating = source.readString();
			prData.product_total_review = source.readString();
				
			try {
				String subproducts_str = source.readString();
				if (subproducts_str != null){
					prData.product_subproducts = new JSONArray(subproducts_str);
				}
				
				String discusses_str = source.readString();
				if (discusses_str != null){
					prData.product_discusses = new JSONArray(discusses_str);
				}
			
				String reviews_str = source.readString();
				if (reviews_str != null){
					prData.product_reviews = new JSONArray(reviews_str);
				}
				
			}
			catch (Exception e){
				MikeUtils.mikeHandleError(e, "product data read string to json fail");
			}
			
			
			return prData;
			}
		
		@Override
		public ProductData[] newArray(int size) {
			return new ProductData[size];
		}
	};
}
