/*
 * Saves lists of Serializable objects as single files under the app's files directory and reads
 * them back with Java serialization. saveObject, readObject and deleteDataCache all build the path
 * from the same static location, so a list saved under a name is found and removed by that same
 * name.
 */
package com.evnovio.fdoctor.tools;

import com.evnovio.fdoctor.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CacheData
{
	/**
	 * Resolved once when the class loads, so MainApplication.getInstance() must already return an
	 * instance by then.
	 */
	static File location=MainApplication.getInstance().getFilesDir();
	/**
	 * 存储 SerializableList
	 * @param ser 需要保存对象的list对象
	 * @param fileName 保存到文件的名字
	 * @return 是否缓存成功
	 */
	public static boolean saveObject(List<? extends Serializable> ser,String fileName){
		fileName=location+fileName;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			fos = new FileOutputStream(new File(fileName));
			oos = new ObjectOutputStream(fos);
			// The whole list is written as one object, which readObject casts back to a list.
			oos.writeObject(ser);
			oos.flush();
			// Returns true only after the write and flush succeed; any exception is printed and
			// the method falls through to false.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Each close is guarded on its own, so a null or failing stream does not skip closing
			// the other.
			try {oos.close();} catch (Exception e) {}
			try {fos.close();} catch (Exception e) {}
		}
		return false;
	}
	/**
	 * 读取 SerializableList 
	 * @param fileName 保存文件的名字
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<? extends Serializable> readObject(String fileName){
		// A missing file returns null before any stream is opened.
		if(!isExistDataCache(location+fileName))
			return null;
		fileName=location+fileName;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(new File(fileName));
			ois = new ObjectInputStream(fis);
			return (List<? extends Serializable>) ois.readObject();
		} catch (FileNotFoundException e) {
		}catch (Exception e){
			e.printStackTrace();
			//反序列化失败 - 删除缓存文件
			if(e instanceof InvalidClassException){
				File data = new File(fileName);
				data.delete();
			}
		}finally{
			try {ois.close();} catch (Exception e) {}
			try {fis.close();} catch (Exception e) {}
		}
		return null;
	}
	/**
	 * 判断缓存是否存在
	 * @param cachefile
	 * @return
	 */
	public static boolean isExistDataCache(String cachefile) 
	{
		boolean exist = false;
		File data = new File(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}
	/**
	 * 删除缓存
	 * @param fileName
	 */
	public static void deleteDataCache(String fileName){
		fileName=location+fileName;
		File data = new File(fileName);
		delete(data);
	}
	/**
	 * 删除指定文件或目录
	 * @param file
	 */
	static void delete(File file) {
		// Children are deleted before their directory because File.delete fails on a non-empty
		// directory; a missing path is neither a file nor a directory and is left alone.
		if(file.isFile()){
			file.delete();
		}else if(file.isDirectory()){//如果它是一个目录
			File[] files = file.listFiles();//声明目录下所有的文件 files[];
			if(files==null||files.length==0){
				file.delete();
			}else{
				for(int i = 0;i<files.length;i++){//遍历目录下所有的文件　
					delete(files[i]);//把每个文件用这个方法进行迭代
				}
				file.delete();
			}
		}
	}
}
