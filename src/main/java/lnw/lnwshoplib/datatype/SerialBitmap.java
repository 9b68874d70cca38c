/*
 * Wraps a Bitmap so Java serialization can store it as PNG bytes. writeObject scales the image to
 * 300 by 300 and writes the encoded bytes, and readObject decodes every remaining byte of the
 * object's data back into a Bitmap.
 */
package lnw.lnwshoplib.datatype;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialBitmap implements Serializable
{
	public Bitmap bmap;
	public SerialBitmap(Bitmap bimg)
	{
		bmap=bimg;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// The scaled copy replaces bmap, so each write also resizes the in-memory image; PNG
		// ignores the 0 quality.
		bmap=Bitmap.createScaledBitmap(bmap,300,300,false);
		bmap.compress(Bitmap.CompressFormat.PNG,0, bos);
		byte data[]=bos.toByteArray();
		oos.write(data,0,data.length);
	}
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		int nextByte=0;
		do
		{
			nextByte=ois.read();
			if(nextByte==-1)
			{
				break;
			}
			else bos.write(nextByte);
		}while (true);
		byte []data=bos.toByteArray();
		bmap= BitmapFactory.decodeByteArray(data,0,data.length);
	}
}
